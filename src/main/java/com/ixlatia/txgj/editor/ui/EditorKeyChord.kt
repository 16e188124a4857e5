package com.ixlatia.txgj.editor.ui

/**
 * 快捷键组合：单个主键 + 一组修饰键（同时按下集合）。
 * 不区分左右修饰键——比较时只看 `keyCode + 4 个修饰布尔位`。
 */
internal data class EditorKeyChord(
    val keyCode: Int,
    val ctrl: Boolean = false,
    val meta: Boolean = false,
    val alt: Boolean = false,
    val shift: Boolean = false,
)
