package com.ixlatia.txgj.editor.ui

/**
 * 网格尺寸，固定的格子大小（dp）：
 * - 小：6dp 格
 * - 中：8dp 格
 * - 大：12dp 格
 * - 无：不画网格
 */
enum class EditorGridSize(val label: String, val cellSizeDp: Float) {
    Small("小", 6f),
    Medium("中", 8f),
    Large("大", 12f),
    /**
     * None's cell size is zero, so skip it before dividing by cellSizeDp.
     */
    None("无", 0f),
}
