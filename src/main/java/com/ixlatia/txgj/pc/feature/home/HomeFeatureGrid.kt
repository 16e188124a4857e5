/*
 * Lays out feature cards in a lazy grid with a fixed column count chosen from the available width,
 * and sorts features into the home-screen order. The grid reads maxWidth from BoxWithConstraints,
 * picks a column count, then clamps each card's width. It gives the grid an explicit width and
 * height that cover every row and gap. The same gap constant is used both for layout spacing and
 * in these size sums.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.ui.feature.presentation

// Position of each feature code on the home screen; features not listed sort last.
private val homeFeatureOrderByCode = listOf(
    AppFeature.ONE_CLICK_MATTING,
    AppFeature.AI_CHANGE_BG,
    AppFeature.FIX_PHOTO,
    AppFeature.HD_RESTORE,
    AppFeature.TEXT_TO_IMAGE,
    AppFeature.AI_IMAGE_EDIT,
    AppFeature.PORTRAIT_RETOUCH,
    AppFeature.SEMANTIC_MATTING,
    AppFeature.OLD_PHOTO_RESTORE,
    AppFeature.REMOVE_WATERMARK,
    AppFeature.FACE_SWAP,
    AppFeature.HEAD_SWAP,
    AppFeature.OUTFIT_CHANGE,
    AppFeature.IMAGE_EDITOR,
    AppFeature.CHANGE_SIZE,
    AppFeature.MODIFY_RESOLUTION,
    AppFeature.MODIFY_PIXEL,
    AppFeature.CHANGE_DPI,
    AppFeature.CHANGE_FILENAME,
    AppFeature.FORMAT_CONVERT,
    AppFeature.COMPRESSION,
    AppFeature.PHOTO_SHEET,
    AppFeature.IMAGE_PRINT,
    AppFeature.IMAGE_CROP,
    AppFeature.CIRCLE_IMAGE,
    AppFeature.IMAGE_COLLAGE,
    AppFeature.IMAGE_FILTER,
    AppFeature.IMAGE_COLOR_PICKER,
    AppFeature.TEXT_EXTRACT,
    AppFeature.IMAGE_WATERMARK,
    AppFeature.GIF_MAKER,
    AppFeature.IMAGE_TO_PDF,
    AppFeature.PDF_TO_IMAGE,
    AppFeature.EXIF_INFO,
).mapIndexed { index, feature -> feature.code to index }
    .toMap()

private val FeatureCardMinWidth = 190.dp
private val FeatureCardMaxWidth = 280.dp
private val FeatureCardHeight = 124.dp
/**
 * Used both as the grid's arrangement spacing and in every width and height sum, so the computed
 * sizes match the laid-out cards.
 */
val FeatureGridGap = 18.dp

@Composable
fun FeatureIconGrid(
    features: List<AppFeature>,
    favoriteSelectionCodes: Set<String>? = null,
    showDescription: Boolean = true,
    cardHeight: Dp = FeatureCardHeight,
    onFeatureClick: (AppFeature, Offset) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Example: at maxWidth 1000dp, (1000+18)/(190+18) = 4.89, which truncates to 4 columns.
        val columns = adaptiveColumnCapacity(maxWidth, features.size)
        // With 4 columns at 1000dp, (1000−54)/4 gives a card width of 236.5dp, which is inside the
        // 190–280dp range.
        val cardWidth = cardWidthFor(maxWidth, columns)
        // The grid is sized to the computed row width and pinned to the start, so any width left
        // over stays empty on the right instead of stretching the cards.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(featureRowWidth(columns, cardWidth))
                .height(gridHeightFor(features.size, columns, cardHeight)),
            verticalArrangement = Arrangement.spacedBy(FeatureGridGap),
            horizontalArrangement = Arrangement.spacedBy(FeatureGridGap),
        ) {
            // Keys must be unique in a lazy grid, so feature codes must not repeat within
            // features.
            items(items = features, key = { it.code }) { feature ->
                val isFavorite = favoriteSelectionCodes?.contains(feature.code)
                FeatureInfoCard(
                    feature = feature,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(cardHeight),
                    favoriteSelection = isFavorite,
                    showDescription = showDescription,
                ) { onFeatureClick(feature, it) }
            }
        }
    }
}

/**
 * Listed codes sort by their list index and unlisted codes sort after them at Int.MAX_VALUE.
 * Features with equal positions fall back to productId and then displayName.
 */
fun sortByHomeOrder(features: List<AppFeature>): List<AppFeature> =
    features.sortedWith(
        compareBy<AppFeature> { homeFeatureOrderByCode[it.code] ?: Int.MAX_VALUE }
            .thenBy { it.productId }
            .thenBy { it.presentation.displayName },
    )

// How many minimum-width cards fit in the row, but at least two when there are two or more items.
fun adaptiveColumnCapacity(maxWidth: Dp, itemCount: Int): Int {
    // An empty list still yields one column, so callers get a positive count to divide by.
    if (itemCount <= 0) return 1
    val minimumColumns = if (itemCount >= 2) 2 else 1
    return ((maxWidth.value + FeatureGridGap.value) / (FeatureCardMinWidth.value + FeatureGridGap.value))
        .toInt()
        .coerceAtLeast(minimumColumns)
}

fun cardWidthFor(maxWidth: Dp, columns: Int): Dp {
    // A single column has no minimum width and is only capped; a maxWidth of 150dp stays 150dp.
    if (columns == 1) return maxWidth.coerceAtMost(FeatureCardMaxWidth)
    return ((maxWidth - FeatureGridGap * (columns - 1)) / columns)
        .coerceAtLeast(FeatureCardMinWidth)
        .coerceAtMost(FeatureCardMaxWidth)
}

fun featureRowWidth(itemCount: Int, itemWidth: Dp): Dp =
    itemWidth * itemCount + FeatureGridGap * (itemCount - 1)

private fun gridHeightFor(itemCount: Int, columns: Int, itemHeight: Dp): Dp {
    if (itemCount <= 0) return 0.dp
    // Ceiling division: 5 items in 2 columns gives (5+1)/2 = 3 rows.
    val rows = (itemCount + columns - 1) / columns
    // With 3 rows, 124×3 + 18×2 = 408dp, because there is a gap between rows but not after the
    // last one.
    return itemHeight * rows + FeatureGridGap * (rows - 1)
}
