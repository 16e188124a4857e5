/*
 * Describes one named group of size presets, decoded from JSON with kotlinx serialization.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import kotlinx.serialization.Serializable

@Serializable
internal data class MoreSizeJsonCategory(
    val name: String,
    val items: List<ChangeSizeMoreSizeInfo>,
)
