/*
 * Holds one upload result as decoded from JSON. Every text field may be absent and then stays
 * null, while a missing size becomes zero.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class FileServerUploadResultDto(
    val originalFilename: String? = null,
    val storedFilename: String? = null,
    val dateDirectory: String? = null,
    val relativePath: String? = null,
    val contentType: String? = null,
    val size: Long = 0L,
    val url: String? = null
)
