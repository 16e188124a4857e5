/*
 * Display options for the workbench inspector panel; each has a default, so callers name only the
 * options that differ, such as the label or primary action icon.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageWorkbenchInspectorPresentation(
    val ownsChrome: Boolean = false,
    val scrollable: Boolean = true,
    val spaciousSections: Boolean = false,
    val fillAvailableHeight: Boolean = false,
    val available: Boolean = true,
    val panelLabel: String = "参数与输出",
    val primaryActionIcon: ImageWorkbenchPrimaryActionIcon = ImageWorkbenchPrimaryActionIcon.Play,
    val switchesGifTimelineOnInteraction: Boolean = false
)
