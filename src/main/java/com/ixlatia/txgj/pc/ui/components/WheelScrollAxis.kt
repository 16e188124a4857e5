/*
 * Names the two wheel scroll directions, for use only inside this module.
 */
package com.ixlatia.txgj.pc.ui.components

internal enum class WheelScrollAxis {
    Horizontal,
    Vertical,
}
