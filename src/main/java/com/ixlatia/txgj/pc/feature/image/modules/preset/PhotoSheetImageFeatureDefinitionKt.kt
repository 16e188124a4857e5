/*
 * Segmented centimetre/pixel toggle, reused by both custom photo-size sections.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal val PhotoSheetSizeInputModeItem =
    options(
        "photoSizeInputMode",
        option("CM_INPUT", "厘米输入"),
        option("PIXEL_INPUT", "像素输入"),
        defaultId = "CM_INPUT",
        style = PresetOptionStyle.Segmented
    )
