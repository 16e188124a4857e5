/*
 * Carries the prompt text and source file URL for an image edit.
 */
package com.ixlatia.txgj.pc.core.network

data class ImageEditRequest(
    val prompt: String,
    val fileUrl: String
)
