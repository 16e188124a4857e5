/*
 * Loads the more-size presets from the more_photo_size.json classpath resource, checking category
 * names, item fields and popular-size references. If the resource is missing, blank, cannot be
 * parsed or fails any check, it returns the built-in common presets under a single category
 * instead. Popular sizes are resolved by name to the same item objects that the categories hold.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import kotlinx.serialization.json.Json

internal object ChangeSizeMoreSizeDataSource {
    fun load(): ChangeSizeMoreSizeData {
        // Prefers the thread's context loader and falls back to this class's own loader when the
        // thread has none set.
        val classLoader = Thread.currentThread().contextClassLoader
            ?: ChangeSizeMoreSizeDataSource::class.java.classLoader
        val content = classLoader
            .getResourceAsStream("more_photo_size.json")
            ?.bufferedReader()
            ?.use { it.readText() }

        if (content.isNullOrBlank()) return fallbackData()

        // Any invalid or inconsistent resource content falls back to the built-in presets.
        return try {
            val data = Json.decodeFromString<MoreSizeJsonData>(content)
            val categoryNames = data.categories.map { it.name }
            check(categoryNames.all { it.isNotBlank() && it !in MoreSizeReservedCategoryNames }) {
                "Invalid more-size category name"
            }
            // Comparing the list size with the set size detects repeated names; without this
            // check, associate below would silently keep only the last category with a given name.
            check(categoryNames.size == categoryNames.toSet().size) { "Duplicate more-size category names" }
            val categories = data.categories.associate { it.name to it.items }
            val allItems = categories.values.flatten()
            allItems.forEach {
                check(
                    it.name.isNotBlank() &&
                        it.widthPx > 0 &&
                        it.heightPx > 0 &&
                        it.widthCm.isFinite() &&
                        it.widthCm > 0 &&
                        it.heightCm.isFinite() &&
                        it.heightCm > 0 &&
                        it.dpi > 0,
                ) { "Invalid more-size item: ${it.name}" }
            }
            // Item names must be unique across every category, because popular sizes are looked up
            // by name alone.
            val itemsByName = allItems.associateBy { it.name }
            check(itemsByName.size == allItems.size) { "Duplicate more-size item names" }
            check(data.popularSizeNames.size == data.popularSizeNames.toSet().size) {
                "Duplicate popular more-size names"
            }
            // Keeps the JSON order of the popular names; an unknown name throws, which sends the
            // load to the fallback.
            val popularSizes = data.popularSizeNames.map { name ->
                itemsByName[name] ?: error("Unknown popular more-size name: $name")
            }
            ChangeSizeMoreSizeData(
                categoriesByName = categories,
                popularSizes = popularSizes,
            )
        } catch (e: Exception) {
            fallbackData()
        }
    }

    /**
     * Converts each common preset into an item, leaving dpi at its default of 300.
     */
    private fun fallbackData(): ChangeSizeMoreSizeData {
        val inchSizes = changeSizeCommonPresets.map { preset ->
            ChangeSizeMoreSizeInfo(
                name = preset.title,
                widthPx = preset.widthPx,
                heightPx = preset.heightPx,
                widthCm = preset.widthCm,
                heightCm = preset.heightCm,
            )
        }

        return ChangeSizeMoreSizeData(
            categoriesByName = mapOf("寸照" to inchSizes),
            popularSizes = inchSizes,
        )
    }
}
