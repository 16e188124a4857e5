package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureCapabilities
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourceKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy

/**
 * Features with these capabilities do not run through the image engine.
 */
internal val nonExportImageCapabilities = ImageFeatureCapabilities(executesWithImageEngine = false)

internal val imageEngineExportCapabilities = ImageFeatureCapabilities()

internal val imageOnlySourcePolicy = ImageWorkbenchSourcePolicy(
    allowedKinds = setOf(ImageWorkbenchSourceKind.Images, ImageWorkbenchSourceKind.Folder),
    allowsMultiple = true,
)

/**
 * Same sources as imageOnlySourcePolicy, but capped at 30.
 */
internal val imageToPdfSourcePolicy = ImageWorkbenchSourcePolicy(
    allowedKinds = setOf(ImageWorkbenchSourceKind.Images, ImageWorkbenchSourceKind.Folder),
    allowsMultiple = true,
    maxCount = 30,
)

/**
 * Folders are excluded, so only one directly picked image is accepted.
 */
internal val SingleImageSourcePolicy = ImageWorkbenchSourcePolicy(
    allowedKinds = setOf(ImageWorkbenchSourceKind.Images),
    allowsMultiple = false,
    maxCount = 1,
)

/**
 * Accepts PDFs and folders, but not images.
 */
internal val pdfSourcePolicy = ImageWorkbenchSourcePolicy(
    allowedKinds = setOf(ImageWorkbenchSourceKind.Pdf, ImageWorkbenchSourceKind.Folder),
    allowsMultiple = true,
)

/**
 * limitedMessage repeats maxCount as text, so change both together.
 */
internal val gifSourcePolicy = ImageWorkbenchSourcePolicy(
    allowedKinds = setOf(ImageWorkbenchSourceKind.Images, ImageWorkbenchSourceKind.Folder),
    allowsMultiple = true,
    maxCount = 60,
    allowedExtensions = gifMakerImageExtensions,
    unsupportedMessage = "请选择 JPG、PNG、WEBP 图片",
    invalidEntriesMessage = "已跳过 {count} 张不支持的图片",
    limitedMessage = "最多支持 60 张图片，已自动截取",
)
