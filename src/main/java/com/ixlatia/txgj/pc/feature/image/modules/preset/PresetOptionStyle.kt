/*
 * Lists four styles a preset option can use: grid, segmented, color and dropdown.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal enum class PresetOptionStyle {
    Grid,
    Segmented,
    Color,
    Dropdown
}
