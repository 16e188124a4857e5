package com.ixlatia.txgj.editor.ui

// Display names for the blend modes, keyed by mode id.
private val blendNames = mapOf(
    "normal" to "正常",
    "multiply" to "正片叠底",
    "screen" to "滤色",
    "overlay" to "叠加",
    "darken" to "变暗",
    "lighten" to "变亮",
    "difference" to "差值",
    "exclusion" to "排除",
    "colorDodge" to "颜色减淡",
    "colorBurn" to "颜色加深",
    "hardLight" to "强光",
    "softLight" to "柔光",
    "hue" to "色相",
    "saturation" to "饱和度",
    "color" to "颜色",
    "luminosity" to "明度",
    "linearBurn" to "线性加深",
    "linearDodge" to "线性减淡",
    "subtract" to "减去",
    "divide" to "划分",
    "passThrough" to "穿透",
    "vividLight" to "亮光",
    "linearLight" to "线性光",
    "pinLight" to "点光",
    "hardMix" to "实色混合",
    "darkerColor" to "深色",
    "lighterColor" to "浅色",
    "dissolve" to "溶解",
)

// Appends the action's shortcut label to the title when one is set.
private fun EditorShortcuts.title(title: String, action: EditorShortcutAction): String {
    // A blank or whitespace-only label returns the title unchanged, so no dangling " · " appears;
    // "Undo" with label "Ctrl+Z" gives "Undo · Ctrl+Z".
    label(action).takeIf { it.isNotBlank() }?.let { return "$title · $it" }
    return title
}

// Prefixes the title with the action's shortcut label when one is set.
private fun EditorShortcuts.hint(action: EditorShortcutAction, title: String): String {
    // Unlike title(), the label goes first with a plain space: "Ctrl+Z" and "Undo" give "Ctrl+Z
    // Undo".
    label(action).takeIf { it.isNotBlank() }?.let { return "$it $title" }
    return title
}
