/*
 * Shared capability flags and source-selection policies reused by the preset image features.
 * Policies vary by accepted source kinds, single or multiple choice and file cap; the GIF policy
 * also filters by extension and supplies its own user messages.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureCapabilities
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourceKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy

/**
 * Capabilities with export turned off; everything else uses the constructor defaults.
 */
internal val nonExportImageCapabilities = ImageFeatureCapabilities(supportsExport = false)

internal val imageEngineExportCapabilities = ImageFeatureCapabilities()

/**
 * Accepts images or folders, several at once; no file cap is set here, so the constructor default
 * applies.
 */
internal val imageOnlySourcePolicy = ImageWorkbenchSourcePolicy(
    acceptedKinds = setOf(ImageWorkbenchSourceKind.Images, ImageWorkbenchSourceKind.Folder),
    multiple = true,
)

/**
 * Same sources as imageOnlySourcePolicy, but capped at 30.
 */
internal val imageToPdfSourcePolicy = ImageWorkbenchSourcePolicy(
    acceptedKinds = setOf(ImageWorkbenchSourceKind.Images, ImageWorkbenchSourceKind.Folder),
    multiple = true,
    maxSelectedFiles = 30,
)

/**
 * Accepts one image only; folders are not accepted.
 */
internal val SingleImageSourcePolicy = ImageWorkbenchSourcePolicy(
    acceptedKinds = setOf(ImageWorkbenchSourceKind.Images),
    multiple = false,
    maxSelectedFiles = 1,
)

/**
 * Accepts PDF files or folders, several at once.
 */
internal val pdfSourcePolicy = ImageWorkbenchSourcePolicy(
    acceptedKinds = setOf(ImageWorkbenchSourceKind.Pdf, ImageWorkbenchSourceKind.Folder),
    multiple = true,
)

/**
 * selectionLimitMessage repeats maxSelectedFiles as text, so change both together.
 */
internal val gifSourcePolicy = ImageWorkbenchSourcePolicy(
    acceptedKinds = setOf(ImageWorkbenchSourceKind.Images, ImageWorkbenchSourceKind.Folder),
    multiple = true,
    maxSelectedFiles = 60,
    supportedExtensions = gifMakerImageExtensions,
    unsupportedSelectionMessage = "请选择 JPG、PNG、WEBP 图片",
    skippedUnsupportedMessage = "已跳过 {count} 张不支持的图片",
    selectionLimitMessage = "最多支持 60 张图片，已自动截取",
)
