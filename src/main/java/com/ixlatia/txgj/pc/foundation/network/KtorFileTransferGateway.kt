/*
 * Uploads an image file to the file server as a multipart form, and downloads a URL's response
 * body into a local file. The upload checks that the file exists and reads its size on the IO
 * dispatcher. It then streams the file through an InputProvider, labels it with a content type
 * guessed from its extension, and maps the returned DTO to the domain result. The download rejects
 * URLs for which normalizedDownloadUrl returns null and turns a non-success status into an Error
 * carrying that status code. Otherwise it streams the body into a temp file beside the
 * destination, which is passed to DesktopFileManager.replaceFileAtomically once it holds at least
 * one byte.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.FileServerUploadResult
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.InputProvider
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.http.quote
import io.ktor.utils.io.copyTo
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.asSource
import kotlinx.io.buffered

/**
 * 文件传输网关的 Ktor 实现。
 *
 * 图片上传使用 MultipartFormDataContent。
 * 附件下载传入 File 目标，实现边接收边写磁盘。
 */
class KtorFileTransferGateway(
    client: HttpClient,
    tokenProvider: () -> String?,
    baseUrlProvider: () -> String = { ServerAddresses.bus },
) : KtorGateway(client, tokenProvider, baseUrlProvider), FileTransferGateway {

    /** 指定 JWT 上传图片到文件服务器。 */
    override suspend fun uploadImageFile(
        file: File,
        token: String
    ): AppResult<FileServerUploadResult> {
        return uploadImageFileWithToken(file, token)
    }

    /** 以多部分请求上传图片，文件大小在 IO 线程读取。 */
    private suspend fun uploadImageFileWithToken(
        file: File,
        token: String
    ): AppResult<FileServerUploadResult> {
        // A missing path and a directory both fail here with code -1 before any request is built.
        if (!file.isFile) return AppResult.Error(-1, "图片文件不存在")
        val result = safeCall {
            // InputProvider is given the length up front, so the size is read first, and this
            // blocking file-system call runs on the IO dispatcher.
            val fileSize = withContext(Dispatchers.IO) { Files.size(file.toPath()) }
            val response = client.post(fileServerUrl("api/files/upload")) {
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append(
                                key = "file",
                                value = InputProvider(fileSize) {
                                    // The lambda opens a new stream when the provider is read, so
                                    // the file is streamed into the request body rather than
                                    // loaded into memory.
                                    file.inputStream().asSource().buffered()
                                },
                                headers = Headers.build {
                                    append(HttpHeaders.ContentType, contentType(file))
                                    // quote() wraps the name in quotes, so a name with spaces or
                                    // semicolons stays a single filename parameter.
                                    append(HttpHeaders.ContentDisposition, "filename=${file.name.quote()}")
                                }
                            )
                        }
                    )
                )
                appendToken(token)
            }
            response.body<HttpResult<FileServerUploadResultDto>>()
        }
        return result.mapSuccess { it.toDomain() }
    }

    /** 下载附件到目标文件，网络响应通过 channel 直接写入磁盘。 */
    override suspend fun downloadFile(
        url: String,
        destination: File
    ): AppResult<File> {
        val normalizedUrl = url.normalizedDownloadUrl()
            ?: return AppResult.Error(-1, "下载地址无效")
        return executeNetworkCall(fallbackMessage = "文件下载失败") {
            val response = client.get(normalizedUrl)
            // A 404, for example, returns Error(code = 404) before anything is written to disk.
            if (!response.status.isSuccess()) {
                return@executeNetworkCall AppResult.Error(
                    code = response.status.value,
                    message = "请求失败"
                )
            }
            streamResponseToFile(response, destination)
        }
    }

    /** 将 HTTP channel 写入同目录的临时文件，完成后原子替换目标文件；失败时删除临时文件。 */
    private suspend fun streamResponseToFile(
        response: HttpResponse,
        destination: File
    ): AppResult<File> {
        return withContext(Dispatchers.IO) {
            // Making the path absolute gives a bare name such as "a.pdf" a parent directory (the
            // working directory) instead of a null parent.
            val target = destination.toPath().toAbsolutePath().normalize()
            val parent = target.parent
                ?: return@withContext AppResult.Error(-1, "下载目录无效")
            java.nio.file.Files.createDirectories(parent)
            // The temp file sits in the destination's own directory with a name like
            // ".a.pdf.<random>.download", so the final replace stays within one directory.
            val tempFile = java.nio.file.Files.createTempFile(
                parent,
                ".${target.fileName}.",
                ".download"
            )
            try {
                // copyTo returns the number of bytes copied, and use closes the channel before the
                // size check and the replace.
                val downloadedBytes = java.nio.file.Files.newByteChannel(
                    tempFile,
                    java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                    java.nio.file.StandardOpenOption.WRITE
                ).use { output ->
                    response.bodyAsChannel().copyTo(output)
                }
                // An empty body gives 0 bytes; the temp file is removed and the existing
                // destination is left untouched.
                if (downloadedBytes <= 0L) {
                    java.nio.file.Files.deleteIfExists(tempFile)
                    return@withContext AppResult.Error(-1, "响应数据为空")
                }
                com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager.replaceFileAtomically(
                    tempFile,
                    target
                )
                AppResult.Success(target.toFile())
            } catch (error: Throwable) {
                // Any failure, including cancellation, deletes the temp file; a cleanup error is
                // attached as suppressed so that the original error is the one rethrown.
                try {
                    java.nio.file.Files.deleteIfExists(tempFile)
                } catch (cleanupError: Throwable) {
                    error.addSuppressed(cleanupError)
                }
                throw error
            }
        }
    }

    /** 根据文件扩展名推断 MIME 类型。 */
    private fun contentType(file: File): String = when (file.extension.lowercase()) {
        "bmp" -> "image/bmp"
        "gif" -> ContentType.Image.GIF.toString()
        "jpg", "jpeg" -> ContentType.Image.JPEG.toString()
        "png" -> ContentType.Image.PNG.toString()
        "webp" -> "image/webp"
        else -> ContentType.Application.OctetStream.toString()
    }

}
