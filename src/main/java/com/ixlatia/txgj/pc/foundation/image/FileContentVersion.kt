package com.ixlatia.txgj.pc.foundation.image

import java.io.File

/**
 * Provides a cache key that changes when the file bytes are replaced under a stable path.
 */
internal data class FileContentVersion(
    val absolutePath: String,
    private val lastModifiedMillis: Long,
    private val sizeBytes: Long,
)

/**
 * Creates a cache key from filesystem metadata without reading the file bytes.
 */
internal val File.contentVersion: FileContentVersion
    get() = FileContentVersion(
        absolutePath = absolutePath,
        lastModifiedMillis = lastModified(),
        sizeBytes = length(),
    )
