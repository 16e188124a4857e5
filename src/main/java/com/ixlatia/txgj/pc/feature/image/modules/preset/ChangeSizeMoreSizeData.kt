/*
 * Holds change-size presets grouped by named category, plus a popular list. It filters them either
 * by a category tab or by search text. Two reserved tabs come first, ahead of the map's own keys.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class ChangeSizeMoreSizeData(
    private val categoriesByName: Map<String, List<ChangeSizeMoreSizeInfo>>,
    private val popularSizes: List<ChangeSizeMoreSizeInfo>,
) {
    /**
     * Flattened once at construction, so a size listed in several categories appears here more
     * than once.
     */
    private val allSizes = categoriesByName.values.flatten()
    val categories: List<String> = listOf("全部", "热门") + categoriesByName.keys

    fun filteredSizes(
        category: String,
        query: String,
    ): List<ChangeSizeMoreSizeInfo> {
        val trimmed = query.trim()
        // A non-empty query searches across all categories.
        if (trimmed.isNotEmpty()) {
            // Search ignores the chosen tab, and distinctBy keeps one entry per id.
            return allSizes.filter { it.matches(trimmed) }.distinctBy { it.id }
        }
        // An unknown category name yields an empty list.
        return when (category) {
            "全部" -> allSizes
            "热门" -> popularSizes
            else -> categoriesByName[category].orEmpty()
        }
    }
}
