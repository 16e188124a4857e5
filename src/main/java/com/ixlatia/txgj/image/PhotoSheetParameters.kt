/*
 * Resolves paper sizes, line dash patterns and margins from optional string parameters. Values
 * that are missing or can't be used fall back to fixed defaults. The default paper size is the
 * five-inch preset.
 */
package com.ixlatia.txgj.image

internal object PhotoSheetParameters {
    private const val FiveInchId = "五寸"
    private const val CustomId = "CUSTOM"

    private const val MarginParamDefault = "1.5"
    private const val LineMarginParamDefault = "0.5"

    val paperSizes = listOf(
        PhotoSheetPaperSize("五寸", 127.0, 88.9),
        PhotoSheetPaperSize("六寸", 152.4, 101.6),
        PhotoSheetPaperSize("A4", 210.0, 297.0),
    )

    private val paperSizesById = paperSizes.associateBy { it.id }

    /**
     * A null or unknown id falls back to the five-inch preset, so this never returns null.
     */
    fun paperSize(id: String?): PhotoSheetPaperSize = paperSizesById[id] ?: paperSizesById.getValue(FiveInchId)

    // Custom dimensions fall back to the five-inch preset when missing or invalid.
    fun paperSize(presetId: String?, customWidthMm: String?, customHeightMm: String?): PhotoSheetPaperSize =
        if (presetId == CustomId) {
            // Anything that doesn't parse, or is NaN, infinite, zero or negative, becomes null
            // here.
            val widthMm = customWidthMm?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
            val heightMm = customHeightMm?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
            // Both sides must be valid; one bad value discards the other.
            if (widthMm != null && heightMm != null) {
                PhotoSheetPaperSize(CustomId, widthMm, heightMm)
            } else {
                paperSize(FiveInchId)
            }
        } else {
            paperSize(presetId)
        }

    /**
     * Null means a solid line; any other style, including null or unknown, gets the 8-on, 6-off
     * dash.
     */
    fun lineDashPattern(style: String?): FloatArray? = when (style) {
        "SOLID" -> null
        "DASH_DOT" -> floatArrayOf(10f, 5f, 2f, 5f)
        "DOTTED" -> floatArrayOf(2f, 6f)
        else -> floatArrayOf(8f, 6f)
    }

    /**
     * The 1.5 mm default is passed as the fallback to nonNegativeDoubleValue; the margin line
     * helper below uses 0.5.
     */
    fun resolveMarginMm(parameterValue: String?): Double = parameterValue.nonNegativeDoubleValue(MarginParamDefault.toDouble())

    fun resolveLineMarginMm(parameterValue: String?): Double = parameterValue.nonNegativeDoubleValue(LineMarginParamDefault.toDouble())
}
