/*
 * Keeps java.util.prefs values in a plain map per node with no backing store, so sync and flush do
 * nothing and all values vanish with the process. AbstractPreferences asks childSpi for a child
 * node and caches it, while childrenNamesSpi reports no stored children.
 */
package com.ixlatia.txgj.pc.appshell

import java.util.prefs.AbstractPreferences

internal class MemoryPreviewPreferences(
    parent: AbstractPreferences? = null,
    name: String = ""
) : AbstractPreferences(parent, name) {
    private val values = mutableMapOf<String, String>()

    override fun putSpi(key: String, value: String) {
        values[key] = value
    }

    override fun getSpi(key: String): String? = values[key]

    override fun removeSpi(key: String) {
        values.remove(key)
    }

    override fun removeNodeSpi() {
        // Removing a node only drops its own map.
        values.clear()
    }

    override fun keysSpi(): Array<String> = values.keys.toTypedArray()

    override fun childrenNamesSpi(): Array<String> = emptyArray()

    override fun childSpi(name: String): AbstractPreferences {
        return MemoryPreviewPreferences(this, name)
    }

    override fun syncSpi() = Unit

    override fun flushSpi() = Unit
}
