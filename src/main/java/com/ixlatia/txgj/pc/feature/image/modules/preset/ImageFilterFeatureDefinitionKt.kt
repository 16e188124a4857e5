/*
 * Returns the first blocking problem for running the filter, or null when ready, checking the
 * source, then its extension, then its load state.
 */
@file:JvmName("ImageFilterFeatureDefinitionKt")

package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchImageLoadState

internal fun ImageWorkbenchContext.imageFilterValidationError(): String? {
    // An explicit selection wins, and an empty source list with no selection fails here.
    val source = selectedFile ?: sourceFiles.firstOrNull()
    if (source == null) {
        return "请先选择图片"
    }
    // Lowercasing lets uppercase names like "JPG" pass.
    if (source.extension.lowercase() !in ImageFilterSupportedExtensions) {
        return "仅支持 JPG、PNG、WEBP 图片"
    }
    if (selectedImageState is ImageWorkbenchImageLoadState.Failed) {
        return "图片读取失败"
    }
    return null
}

private val ImageFilterSupportedExtensions = setOf("jpg", "jpeg", "png", "webp")
