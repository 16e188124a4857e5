/*
 * Renders a clickable feature card with the feature's name, icon and optional tagline. When a
 * favorite state is given, it also shows a star badge and exposes the card as one checkbox for
 * accessibility. After each layout, the card's center in root coordinates is stored, and both a
 * pointer click and the accessibility action pass that center to onClick. A null favoriteSelection
 * adds no semantics and no star.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.ui.components.FeatureActionCard
import com.ixlatia.txgj.pc.ui.feature.presentation
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import org.jetbrains.compose.resources.painterResource

/**
 * favoriteSelection switches on favorite mode when non-null, and its value picks the star and
 * checkbox state. onClick gets the last measured card center, which is Offset.Zero before the
 * first layout.
 */
@Composable
fun FeatureInfoCard(
    feature: AppFeature,
    modifier: Modifier = Modifier,
    favoriteSelection: Boolean? = null,
    showDescription: Boolean = true,
    onClick: (Offset) -> Unit,
) {
    // Center of the card in root coordinates, passed to onClick.
    var cardCenter by remember { mutableStateOf(Offset.Zero) }
    // In favorite mode, child semantics are replaced by a single checkbox node named after the
    // feature, so screen readers announce one toggle. Otherwise the empty Modifier adds nothing.
    val selectionSemantics =
        if (favoriteSelection == null) {
            Modifier
        } else {
            Modifier.clearAndSetSemantics {
                contentDescription = feature.presentation.displayName
                role = Role.Checkbox
                toggleableState = if (favoriteSelection) ToggleableState.On else androidx.compose.ui.state.ToggleableState.Off
                // The click label flips with the state. The action reports the same cardCenter as
                // a pointer click and returns true to mark the action handled.
                onClick(
                    label = if (favoriteSelection) "取消收藏" else "添加收藏",
                    action = {
                        onClick(cardCenter)
                        true
                    },
                )
            }
        }
    Box(
        modifier = modifier
            .then(selectionSemantics)
            .onGloballyPositioned { coordinates ->
                val bounds = coordinates.positionInRoot()
                val size = coordinates.size
                cardCenter = Offset(
                    x = bounds.x + size.width / 2f,
                    y = bounds.y + size.height / 2f,
                )
            },
    ) {
        // fillMaxSize makes the card fill the Box's constraints.
        FeatureActionCard(
            title = feature.presentation.displayName,
            description = if (showDescription) feature.presentation.tagline else null,
            modifier = Modifier.fillMaxSize(),
            icon = { iconModifier ->
                Image(
                    painter = painterResource(feature.presentation.iconRes),
                    contentDescription = feature.presentation.displayName,
                    modifier = iconModifier,
                )
            },
            onClick = { onClick(cardCenter) },
        )
        // Declared after the card, the star draws over its top-end corner. It has no description
        // because the checkbox node states the favorite state.
        if (favoriteSelection != null) {
            val icon =
                if (favoriteSelection) {
                    Icons.Filled.Star
                } else {
                    Icons.Outlined.StarBorder
                }
            val tint =
                if (favoriteSelection) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(txgjPcTokens().layout.featureCardTitleGap)
                    .size(18.dp),
                tint = tint,
            )
        }
    }
}
