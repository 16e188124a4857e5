/*
 * Window width, height and maximized flag kept together as one value.
 */
package com.ixlatia.txgj.pc.foundation.preferences

data class AppWindowStatePreference(
    val width: Int,
    val height: Int,
    val maximized: Boolean
)
