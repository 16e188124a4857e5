/*
 * Lists the preset colours offered as swatches in the circle image's JPG background picker.
 */
@file:JvmName("CircleImageFeatureDefinitionKt")

package com.ixlatia.txgj.pc.feature.image.modules.preset

val CircleBackgroundColorSwatches = listOf(
    "#FFFFFF",
    "#F2F4F7",
    "#2F80ED",
    "#E53935",
    "#F6D7DC",
    "#FFF4DF",
    "#333333",
    "#111827",
)
