/*
 * Holds an upload response whose fields stay private; callers read only normalizedUrl, which
 * passes the raw url through normalizedOrNull.
 */
package com.ixlatia.txgj.pc.core.network

data class FileServerUploadResult(
    private val originalFilename: String? = null,
    private val storedFilename: String? = null,
    private val dateDirectory: String? = null,
    private val relativePath: String? = null,
    private val contentType: String? = null,
    private val size: Long = 0L,
    private val url: String? = null
) {
    val normalizedUrl: String?
        get() = url.normalizedOrNull()
}
