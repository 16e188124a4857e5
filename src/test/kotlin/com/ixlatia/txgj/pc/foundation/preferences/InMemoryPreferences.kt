/*
 * Backs a Preferences root with a plain map, so code that uses preferences can be tested without
 * the system store.
 */
package com.ixlatia.txgj.pc.foundation.preferences

import java.util.prefs.AbstractPreferences
import java.util.prefs.BackingStoreException

/** A root preferences node kept in memory; failFlush makes every flush fail like an unavailable store. */
internal class InMemoryPreferences : AbstractPreferences(null, "") {
    private val values = mutableMapOf<String, String>()
    /**
     * When true, every flushSpi call throws BackingStoreException.
     */
    var failFlush = false

    override fun putSpi(key: String, value: String) {
        values[key] = value
    }

    override fun getSpi(key: String): String? = values[key]

    override fun removeSpi(key: String) {
        values.remove(key)
    }

    /**
     * The root has nothing to remove, so removing the node does nothing.
     */
    override fun removeNodeSpi() = Unit

    override fun keysSpi(): Array<String> = values.keys.toTypedArray()

    override fun childrenNamesSpi(): Array<String> = emptyArray()

    /**
     * The node has no children, and asking for one throws.
     */
    override fun childSpi(name: String): AbstractPreferences = throw UnsupportedOperationException()

    override fun syncSpi() = Unit

    override fun flushSpi() {
        if (failFlush) throw BackingStoreException("unavailable")
    }
}
