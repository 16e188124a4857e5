/*
 * Turns print parameters into paper dimensions in millimetres and a page margin. The fixed preset
 * table is indexed by id once. A null or unknown id falls back to A4, while the id "CUSTOM" uses
 * the caller-supplied sides instead.
 */
package com.ixlatia.txgj.image

object ImagePrintParameters {
    private val paperPresets =
        listOf(
            ImagePrintPaperPreset("A4", 210.0, 297.0),
            ImagePrintPaperPreset("PHOTO_5R", 127.0, 89.0),
            ImagePrintPaperPreset("PHOTO_6R", 152.0, 102.0),
            ImagePrintPaperPreset("PHOTO_7R", 178.0, 127.0),
        )
    private val paperPresetsById = paperPresets.associateBy { it.id }

    fun resolvePaperSize(
        presetId: String?,
        customWidthMm: Double?,
        customHeightMm: Double?,
    ): ImagePrintPaperSize = if (presetId == "CUSTOM") {
        ImagePrintPaperSize(
            widthMm = normalizedPaperSide(customWidthMm, defaultValue = 210.0),
            heightMm = normalizedPaperSide(customHeightMm, defaultValue = 297.0),
        )
    } else {
        // getValue cannot throw here, because A4 is in the preset list.
        val preset = paperPresetsById[presetId] ?: paperPresetsById.getValue("A4")
        ImagePrintPaperSize(preset.widthMm, preset.heightMm)
    }

    /**
     * A negative margin clamps to 0, and a missing or unparsable one gives 5 mm.
     */
    fun resolveMarginMm(parameterValue: String?): Double =
        parameterValue.nonNegativeDoubleValue(default = 5.0)

    /**
     * A null or non-finite side takes the default, and a finite side is raised to at least 10 mm,
     * so 4.0 becomes 10.0.
     */
    private fun normalizedPaperSide(
        value: Double?,
        defaultValue: Double,
    ): Double =
        value
            ?.takeIf { it.isFinite() }
            ?.coerceAtLeast(10.0)
            ?: defaultValue
}
