/*
 * Lists the pick modes for a resource selection dialog, each giving a title, whether it works on
 * files rather than a folder, whether only one file may be chosen, and a unit label for counted
 * selections.
 */
package com.ixlatia.txgj.pc.ui.components

enum class ImageResourceManagerSelectionMode(
    val title: String,
    val usesFileSelection: Boolean,
    val singleFileSelection: Boolean = false,
    val selectionUnit: String = "张图片",
) {
    Images(
        title = "选择图片",
        usesFileSelection = true,
    ),
    /**
     * SingleImage is the only mode that limits the pick to one file.
     */
    SingleImage(
        title = "选择单张图片",
        usesFileSelection = true,
        singleFileSelection = true,
    ),
    /**
     * Folder modes keep the default unit label.
     */
    Folder(
        title = "选择文件夹",
        usesFileSelection = false,
    ),
    Media(
        title = "选择素材",
        usesFileSelection = true,
        selectionUnit = "个素材",
    ),
    MediaFolder(
        title = "选择素材文件夹",
        usesFileSelection = false,
    ),
    Pdf(
        title = "选择 PDF",
        usesFileSelection = true,
        selectionUnit = "个 PDF",
    ),
    PdfFolder(
        title = "选择 PDF 文件夹",
        usesFileSelection = false,
    ),
    EditorDocument(
        title = "打开图片或 Photoshop 文档",
        usesFileSelection = true,
        selectionUnit = "个文档",
    ),
    SaveText(
        title = "保存文件",
        usesFileSelection = true,
        selectionUnit = "个文件",
    ),
}
