/*
 * Reads and edits a session's background choice, kept across its selectedValues and textValues
 * maps, and turns it into a CloudBackground. The "backgroundColor" selection holds a named colour,
 * "custom", "gradient" or "transparent". Hex strings live under each target's stateKey. Colour
 * writes here pass through normalizeCloudBackgroundHex or come from already-normalized values, so
 * stored colours are uppercase six-digit hex with a leading #. selectedCloudBackground builds
 * nothing while cloudBackgroundValidationMessage reports a problem.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

/**
 * setBackgroundColor maps a matching hex back to its name, so these values must stay in normalized
 * uppercase form.
 */
private val BackgroundSolidColors = mapOf(
    "white" to "#FFFFFF",
    "blue" to "#438EDB",
    "red" to "#FF0000",
)

/**
 * Accepts three or six hex digits with an optional leading #; callers trim first.
 */
private val CloudBackgroundHexPattern = Regex(
    pattern = "^#?(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{6})$",
)

/**
 * A missing selection, a named colour or "custom" all count as solid.
 */
internal fun PresetImageFeatureSession.backgroundMode(): String {
    return when (selectedValues["backgroundColor"]) {
        "transparent" -> "transparent"
        "gradient" -> "gradient"
        else -> "solid"
    }
}

internal fun PresetImageFeatureSession.backgroundColor(target: AiBackgroundColorTarget): String {
    if (target == AiBackgroundColorTarget.Solid) {
        // A named selection overrides the stored custom hex, e.g. "blue" yields #438EDB whatever
        // customColor holds.
        BackgroundSolidColors[selectedValues["backgroundColor"]]?.let { return it }
    }
    // Missing or invalid stored text falls back to the target's default hex.
    return normalizeCloudBackgroundHex(textValues[target.stateKey]) ?: target.defaultHex
}

internal fun PresetImageFeatureSession.selectBackgroundMode(mode: String) {
    // Unknown modes are ignored and leave state unchanged.
    if (mode !in setOf("solid", "gradient", "transparent")) return
    // Remember the current solid colour before leaving solid mode.
    if (backgroundMode() == "solid") {
        textValues["customColor"] =
            backgroundColor(AiBackgroundColorTarget.Solid)
    }
    // Re-entering solid restores the remembered hex through setBackgroundColor, which also
    // re-derives the selection, e.g. #FF0000 selects "red".
    if (mode == "solid") {
        setBackgroundColor(
            target = AiBackgroundColorTarget.Solid,
            value = textValues["customColor"] ?: "#FFFFFF",
        )
        return
    }
    selectedValues["backgroundColor"] = mode
}

internal fun PresetImageFeatureSession.setBackgroundColor(
    target: AiBackgroundColorTarget,
    value: String,
) {
    // Invalid input is dropped, leaving both maps untouched.
    val normalized = normalizeCloudBackgroundHex(value) ?: return
    textValues[target.stateKey] = normalized
    if (target != AiBackgroundColorTarget.Solid) return
    // Setting the solid colour also switches to solid mode; a hex matching a named colour selects
    // that name, any other becomes "custom".
    selectedValues["backgroundColor"] = BackgroundSolidColors.entries
        .firstOrNull { (_, color) -> color == normalized }
        ?.key
        ?: "custom"
}

internal fun PresetImageFeatureSession.swapBackgroundGradientColors() {
    // Both ends are read through backgroundColor, so a missing or invalid slot swaps in its
    // default hex.
    val previousStart = backgroundColor(AiBackgroundColorTarget.GradientStart)
    setBackgroundColor(
        target = AiBackgroundColorTarget.GradientStart,
        value = backgroundColor(AiBackgroundColorTarget.GradientEnd),
    )
    setBackgroundColor(
        target = AiBackgroundColorTarget.GradientEnd,
        value = previousStart,
    )
}

internal fun normalizeCloudBackgroundHex(value: String?): String? {
    val trimmed = value?.trim() ?: return null
    if (!CloudBackgroundHexPattern.matches(trimmed)) return null
    val hex = trimmed.removePrefix("#").uppercase()
    // Three-digit shorthand is expanded by doubling each digit.
    return "#" + if (hex.length == 3) hex.flatMap { ch -> listOf(ch, ch) }.joinToString("") else hex
}

internal fun selectedCloudBackground(state: PresetImageFeatureSession): CloudBackground? {
    // Validation runs first, so the branches below only see usable values.
    if (cloudBackgroundValidationMessage(state) != null) return null
    return when (state.selectedValues["backgroundColor"]) {
        "transparent" -> CloudBackground("transparent")
        "red", "blue", "white" ->
            CloudBackground(
                "solid",
                state.backgroundColor(AiBackgroundColorTarget.Solid),
            )
        "custom" ->
            CloudBackground(
                "solid",
                normalizeCloudBackgroundHex(state.textValues["customColor"]),
            )
        "gradient" ->
            CloudBackground(
                "gradient",
                normalizeCloudBackgroundHex(state.gradientColor1()),
                normalizeCloudBackgroundHex(state.gradientColor2()),
                state.gradientDirection(),
            )
        else -> null
    }
}

internal fun cloudBackgroundValidationMessage(state: PresetImageFeatureSession): String? {
    // Returns a user-facing message or null when valid; an unset or unknown selection always
    // yields a message.
    return when (state.selectedValues["backgroundColor"]) {
        "transparent", "red", "blue", "white" ->
            null
        "custom" ->
            "\u8bf7\u8f93\u5165\u6709\u6548\u8272\u503c".takeIf {
                normalizeCloudBackgroundHex(state.textValues["customColor"]) == null
            }
        "gradient" ->
            when {
                normalizeCloudBackgroundHex(state.gradientColor1()) == null -> "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u8d77\u59cb\u8272"
                normalizeCloudBackgroundHex(state.gradientColor2()) == null -> "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u7ed3\u675f\u8272"
                // The direction, "vertical" when unset, must equal one of
                // CloudBackgroundGradientDirection's values.
                CloudBackgroundGradientDirection.entries.none { it.value == state.gradientDirection() } ->
                    "\u8bf7\u9009\u62e9\u6e10\u53d8\u65b9\u5411"
                else -> null
            }
        else -> "\u8bf7\u9009\u62e9\u80cc\u666f\u989c\u8272"
    }
}

/**
 * These fallbacks match the gradient targets' default hexes.
 */
private fun PresetImageFeatureSession.gradientColor1(): String {
    return textValues["gradientColor1"] ?: "#FFFFFF"
}

private fun PresetImageFeatureSession.gradientColor2(): String {
    return textValues["gradientColor2"] ?: "#4A90E2"
}

private fun PresetImageFeatureSession.gradientDirection(): String {
    return selectedValues["gradientDirection"] ?: "vertical"
}

/**
 * A quick colour chip either switches to transparent mode or sets the solid colour to the chip's
 * hex.
 */
internal fun selectBackgroundQuickColor(state: PresetImageFeatureSession, optionId: String) {
    // Any other id that is not valid hex is ignored by setBackgroundColor's normalization.
    if (optionId == "transparent") {
        state.selectBackgroundMode("transparent")
    } else {
        state.setBackgroundColor(AiBackgroundColorTarget.Solid, optionId)
    }
}
