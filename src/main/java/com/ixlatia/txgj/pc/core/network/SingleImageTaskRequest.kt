/*
 * Request body pairing an image file URL with an optional prompt.
 */
package com.ixlatia.txgj.pc.core.network

data class SingleImageTaskRequest(
    val fileUrl: String,
    val prompt: String? = null,
)
