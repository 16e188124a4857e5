/*
 * Defines the fixed photo size presets and derives two lookups from them: picker options whose
 * description shows the pixel size, and a map from preset id to pixel dimensions that supplies the
 * one-inch default.
 */
@file:JvmName("ChangeSizePresetsKt")

package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.unit.IntSize

/**
 * Ids must stay unique, because imageSizePresets keeps only the last entry for a repeated id.
 * Removing "one_inch" makes the default size lookup throw during initialization.
 */
val changeSizeCommonPresets = listOf(
    ChangeSizePreset(
        id = "one_inch",
        title = "一寸",
        widthPx = 295,
        heightPx = 413,
        widthCm = 2.5,
        heightCm = 3.5,
    ),
    ChangeSizePreset("two_inch", "二寸", 413, 579, 3.5, 4.9),
    ChangeSizePreset("small_one_inch", "小一寸", 260, 378, 2.2, 3.2),
    ChangeSizePreset("small_two_inch", "小二寸", 413, 531, 3.5, 4.5),
    ChangeSizePreset("large_one_inch", "大一寸", 390, 567, 3.3, 4.8),
    ChangeSizePreset("exam_photo", "报名照", 480, 640, 4.06, 5.42),
    ChangeSizePreset("social_security", "社保照", 358, 441, 3.03, 3.73),
    ChangeSizePreset("passport", "护照照", 390, 567, 3.3, 4.8),
    ChangeSizePreset("square_avatar", "方形图", 600, 600, 5.08, 5.08),
)

/**
 * Options keep the preset list order; for example, one_inch becomes an option with description
 * "295 x 413".
 */
val changeSizeCommonOptions = changeSizeCommonPresets
    .map { preset ->
        option(
            id = preset.id,
            title = preset.title,
            description = "${preset.widthPx} x ${preset.heightPx}",
        )
    }

/**
 * Only the pixel dimensions carry over into this map; the centimetre fields are not used here.
 */
val imageSizePresets = changeSizeCommonPresets.associate { preset ->
    preset.id to IntSize(preset.widthPx, preset.heightPx)
}

val changeSizeDefaultPixelSize = imageSizePresets.getValue("one_inch")
