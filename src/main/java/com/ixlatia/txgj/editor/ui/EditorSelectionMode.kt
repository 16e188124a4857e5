/*
 * Lists the four selection combine modes, each pairing a Chinese display title with its lowercase
 * string value.
 */
package com.ixlatia.txgj.editor.ui

/**
 * 选区合成模式：新选区、添加、减去、交集。
 * [nativeValue] 为对应的字符串值。
 */
internal enum class EditorSelectionMode(val title: String, val nativeValue: String) {
    Replace("新选区", "replace"),
    Add("添加", "add"),
    Subtract("减去", "subtract"),
    Intersect("交集", "intersect"),
}
