/*
 * Groups toolbar items under a title, shown only when visibleWhen accepts the session.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class PresetToolbarSection(
    val id: String,
    val title: String,
    val description: String?,
    val items: List<PresetToolbarItem>,
    val visibleWhen: (PresetImageFeatureSession) -> Boolean,
)
