/*
 * Gathers default alpha fractions for hover, disabled and selected states, dialogs, navigation,
 * search, launch visuals, editor controls and image preview into one immutable value, so a caller
 * can override a single token through the data class copy() and keep every other default.
 */
package com.ixlatia.txgj.pc.ui.theme

/**
 * Every default lies between 0f and 1f: editorWorkspaceGlassAlpha is 0f and selectedContainerAlpha
 * is 1f. The constructor does not check the range of passed values.
 */
data class TxgjPcStateTokens(
    val weakBorderAlpha: Float = 0.82f,
    val disabledContentAlpha: Float = 0.46f,
    val settingsIconAlpha: Float = 0.78f,
    val hoverContainerAlpha: Float = 0.56f,
    val hoverBorderAlpha: Float = 0.74f,
    val selectedContainerAlpha: Float = 1f,
    val dialogGlassDimAlpha: Float = 0.24f,
    val dialogGlassBorderAlpha: Float = 0.38f,
    val mutedContainerAlpha: Float = 0.54f,
    val navigationSecondaryContentAlpha: Float = 0.72f,
    val navigationDividerAlpha: Float = 0.22f,
    val searchIdleContainerAlpha: Float = 0.62f,
    val placeholderAlpha: Float = 0.72f,
    val resourceManagerNavigationContainerAlpha: Float = 0.32f,
    val launchSurfaceWashAlpha: Float = 0.34f,
    val launchWavePrimaryAlpha: Float = 0.52f,
    val launchWaveSecondaryAlpha: Float = 0.34f,
    val launchWaveStrokeAlpha: Float = 0.56f,
    val editorWorkspaceGlassAlpha: Float = 0f,
    val editorCropOverlayAlpha: Float = 0.30f,
    val editorControlIdleContainerAlpha: Float = 0.58f,
    val editorControlDisabledContainerAlpha: Float = 0.28f,
    val editorFloatingDockGlassAlpha: Float = 0.42f,
    val imagePreviewScrimAlpha: Float = 0.86f,
    val imagePreviewControlContainerAlpha: Float = 0.94f
)
