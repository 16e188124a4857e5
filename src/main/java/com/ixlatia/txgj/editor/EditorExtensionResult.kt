package com.ixlatia.txgj.editor

/** 扩展处理的结果：一组命令（作为一个事务执行），或一张放到新图层的图片。 */
sealed class EditorExtensionResult {
    data class Commands(val commands: List<EditorCommand>) : EditorExtensionResult()

    data class Image(val pixels: EditorPreview, val name: String, val x: Int, val y: Int) : EditorExtensionResult()
}
