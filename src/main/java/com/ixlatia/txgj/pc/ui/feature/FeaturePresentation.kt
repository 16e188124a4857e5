/*
 * Immutable bundle of display text, an icon resource and keyword strings describing one feature.
 */
package com.ixlatia.txgj.pc.ui.feature

import org.jetbrains.compose.resources.DrawableResource

data class FeaturePresentation(
    val displayName: String,
    val tagline: String,
    val description: String,
    val iconRes: DrawableResource,
    val searchKeywords: List<String>,
)
