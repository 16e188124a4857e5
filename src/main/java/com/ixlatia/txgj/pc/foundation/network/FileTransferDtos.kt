/*
 * Converts the upload-result transfer object into the core domain type by copying each of its
 * seven fields one to one, with no checks or new defaults.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.FileServerUploadResult

fun FileServerUploadResultDto.toDomain(): FileServerUploadResult = FileServerUploadResult(
    originalFilename = originalFilename,
    storedFilename = storedFilename,
    dateDirectory = dateDirectory,
    relativePath = relativePath,
    contentType = contentType,
    size = size,
    url = url
)
