/*
 * Marks which text field, HEX or RGB, holds an uncommitted edit.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal enum class BackgroundDialogInput {
    Hex,
    Rgb
}
