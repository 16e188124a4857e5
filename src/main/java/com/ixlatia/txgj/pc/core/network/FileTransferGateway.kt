/*
 * Declares suspending upload and download operations, each returning its outcome wrapped in
 * AppResult.
 */
package com.ixlatia.txgj.pc.core.network

import java.io.File

interface FileTransferGateway {
    suspend fun uploadImageFile(
        file: File,
        token: String
    ): AppResult<FileServerUploadResult>

    suspend fun downloadFile(
        url: String,
        destination: File
    ): AppResult<File>
}
