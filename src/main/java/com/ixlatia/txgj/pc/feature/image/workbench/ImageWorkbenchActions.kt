/*
 * Bundles the image workbench's user-action callbacks into one immutable data class value, so a
 * caller can build the handlers once and pass them on as a single parameter.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

/**
 * Each member is a function value. Only estimateCompressionSize, a suspend lambda taking a file
 * and string-keyed options, has a default. That default returns null for any input, so callers get
 * no size estimate unless they supply their own.
 */
data class ImageWorkbenchActions(
    val onSelectImages: () -> Unit,
    val onReplaceImages: () -> Unit,
    val onSelectFolder: () -> Unit,
    val onSelectFile: (File) -> Unit,
    val onPreviewFile: (File) -> Unit,
    val onRemoveFile: (File) -> Unit,
    val onSwapFiles: (File, File) -> Unit,
    val onStartEditing: () -> Unit,
    val onStartProcessing: () -> Unit,
    val onPrimaryCommand: () -> Unit,
    val onSaveResultToLocal: () -> Unit,
    val onCancelOutput: () -> Unit,
    val onOutputDirectoryPathChange: (String) -> Unit,
    val onOutputNamePrefixChange: (String) -> Unit,
    val onOutputNameSuffixChange: (String) -> Unit,
    val onChooseOutputDirectory: () -> Unit,
    val onRotateLeft: () -> Unit,
    val onRotateRight: () -> Unit,
    val onFlipHorizontal: () -> Unit,
    val onReset: () -> Unit,
    val estimateCompressionSize: suspend (File, Map<String, String>) -> Long? = { _, _ -> null },
)
