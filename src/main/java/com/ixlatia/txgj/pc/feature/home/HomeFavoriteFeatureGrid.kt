/*
 * Draws the home screen's favorites section in one of three states. While loading, it shows a
 * centered spinner with status text. When loaded but empty, it draws nothing. Otherwise, it passes
 * the list and clicks to FeatureIconGrid at a fixed card height.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.feature.AppFeature

/**
 * Card height given to FeatureIconGrid; the loading row uses its own 82.dp height instead.
 */
private val HomeFavoriteCardHeight = 100.dp

/**
 * 收藏功能网格：加载中显示进度提示，无收藏时不显示任何内容。
 */
@Composable
fun FavoriteFeatureGrid(
    features: List<AppFeature>,
    isLoading: Boolean,
    onFeatureClick: (AppFeature, Offset) -> Unit,
) {
    if (isLoading) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            Text(
                "正在读取收藏…",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Returning here means the grid never draws while loading, even if features is non-empty.
        return
    }
    // An empty list draws nothing, so the section takes no space.
    if (features.isEmpty()) return

    FeatureIconGrid(
        features = features,
        cardHeight = HomeFavoriteCardHeight,
        onFeatureClick = onFeatureClick,
    )
}
