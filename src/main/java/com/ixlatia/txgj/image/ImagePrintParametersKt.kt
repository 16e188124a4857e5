package com.ixlatia.txgj.image

fun Map<String, String>.printPaperSizeMm(): ImagePrintPaperSize = ImagePrintParameters.resolvePaperSize(
    presetId = this["printPaperPreset"],
    customWidthMm = this["printPaperWidthMm"]?.toDoubleOrNull(),
    customHeightMm = this["printPaperHeightMm"]?.toDoubleOrNull(),
)

/**
 * Unknown layouts print one per page; custom grids are clamped to 1–12 per side.
 */
fun Map<String, String>.printGrid(): Pair<Int, Int> = when (this["printLayout"] ?: "1x1") {
    "2x2" -> 2 to 2
    "3x3" -> 3 to 3
    "CUSTOM" ->
        intValue("printColumns", 2).coerceIn(1, 12) to
            intValue("printRows", 2).coerceIn(1, 12)
    else -> 1 to 1
}

// One page index per source, parsed from a comma-separated list; missing or invalid entries map to page 0.
fun Map<String, String>.printPageIndexes(sourceCount: Int): List<Int> {
    // With no sources maxIndex is 0 and the result is empty.
    val maxIndex = (sourceCount - 1).coerceAtLeast(0)
    val raw =
        get("printPageIndexes")
            ?.split(',')
            ?.map { it.trim().toIntOrNull()?.coerceIn(0, maxIndex) ?: 0 }
            .orEmpty()
    // Extra entries are dropped, and sources without an entry go to page 0.
    return List(sourceCount) { index -> raw.getOrElse(index) { 0 } }
}

// At least as many pages as the highest referenced page index needs.
fun Map<String, String>.printPageCount(pageIndexes: List<Int>): Int {
    val maxPages = pageIndexes.size.coerceAtLeast(1)
    // The requested count cannot exceed the number of sources.
    val requested = intValue("printPageCount", 1).coerceIn(1, maxPages)
    val maxSelectedIndex = pageIndexes.maxOrNull() ?: 0
    // E.g. indexes [0, 2] with 1 requested give 3 pages.
    return maxOf(requested, maxSelectedIndex + 1)
}
