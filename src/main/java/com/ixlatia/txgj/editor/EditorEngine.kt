/*
 * Defines the contract an editor backend implements: create or load a document, apply commands,
 * render previews and export PSD bytes.
 */
package com.ixlatia.txgj.editor

interface EditorEngine {
    val availability: EditorAvailability

    fun newDocument(width: Int, height: Int)
    fun openPsd(bytes: ByteArray, allowWarnings: Boolean)
    fun openImage(pixels: EditorPreview, name: String)
    fun snapshot(): EditorSnapshot
    fun dispatch(command: EditorCommand)
    fun putPixels(command: EditorCommand, pixels: EditorPreview)
    fun render(maxDimension: Int): EditorPreview
    /**
     * Layer thumbnails and temporary previews throw EditorException by default, so engines without
     * them must override these or callers must catch.
     */
    fun renderLayer(layerId: String, maxDimension: Int): EditorPreview {
        throw EditorException("当前引擎不支持图层缩略图。")
    }

    fun preview(command: EditorCommand, maxDimension: Int): EditorPreview {
        throw EditorException("当前引擎不支持临时预览。")
    }

    fun hitTest(x: Float, y: Float): String? = null
    fun writePsd(psb: Boolean): ByteArray
    fun close()
}
