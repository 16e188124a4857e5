/*
 * Exercises the file transfer gateway against a StubServer in two ways: multipart upload of an
 * image file with the lease token, and download of a URL into a destination file. Each test writes
 * its inputs into a temporary directory, which is removed after the test. The download tests check
 * both the saved bytes and the directory listing. A leftover .download file or a changed
 * destination would fail them.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KtorFileTransferGatewayTest {
    /**
     * JUnit creates a new test instance per test method by default, so every test gets its own
     * directory.
     */
    private val directory = createTempDirectory("txgj-transfer-test").toFile()

    @AfterTest
    fun cleanUp() {
        directory.deleteRecursively()
    }

    @Test
    fun `an image is uploaded as multipart to the file server`() = runBlocking {
        // A few bytes are written so the upload carries real file content.
        val image = File(directory, "photo.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
        val server = StubServer { json("""{"code":0,"result":{"url":"https://files.example/2024/photo.png","size":4}}""") }
        val gateway = KtorFileTransferGateway(server.client, tokenProvider = { null })

        val uploaded = (gateway.uploadImageFile(image, "lease") as AppResult.Success).data
        // The multipart body is read as text so the part headers can be searched for.
        val body = server.last.bodyText()

        assertEquals("https://files.example/api/files/upload", server.last.url.toString())
        assertEquals("lease", server.last.headers["token"])
        // The part must be named file and keep the file's own name, and a .png file is expected to
        // be sent with type image/png.
        assertTrue(body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"photo.png\""))
        assertTrue(body.contains("Content-Type: image/png"))
        assertEquals("https://files.example/2024/photo.png", uploaded.normalizedUrl)
    }

    @Test
    fun `a missing image or a null URL is an error`() = runBlocking {
        // A url holding the literal string null is expected to normalize to a null URL rather than
        // be kept.
        val server = StubServer { json("""{"code":0,"result":{"url":"null"}}""") }
        val gateway = KtorFileTransferGateway(server.client, tokenProvider = { null })
        val image = File(directory, "a.jpg").apply { writeBytes(byteArrayOf(1)) }

        // A file that does not exist is reported as an error with code -1.
        assertEquals(AppResult.Error(-1, "图片文件不存在"), gateway.uploadImageFile(File(directory, "none.png"), "t"))
        assertEquals(null, (gateway.uploadImageFile(image, "t") as AppResult.Success).data.normalizedUrl)
    }

    @Test
    fun `a result is downloaded into the destination file`() = runBlocking {
        // 3000 bytes, each its index wrapped to a byte, so a reordered or truncated download fails
        // the content check.
        val bytes = ByteArray(3000) { it.toByte() }
        val server = StubServer { respond(bytes) }
        val gateway = KtorFileTransferGateway(server.client, tokenProvider = { "session" })
        // The out folder does not exist yet, and the download is expected to create it.
        val destination = File(directory, "out/result.png")

        val saved = (gateway.downloadFile("https://cdn.example/r.png", destination) as AppResult.Success).data

        // The returned file is the absolute form of the destination.
        assertEquals(destination.absoluteFile, saved)
        assertContentEquals(bytes, destination.readBytes())
        // Only result.png remains in the folder, so no temporary file is left beside it.
        assertEquals(listOf("result.png"), destination.parentFile.list()!!.toList())
    }

    @Test
    fun `failed downloads leave the destination untouched`() = runBlocking {
        // Mutable, so one stub can answer 404 first and then an empty 200.
        var status = HttpStatusCode.NotFound
        val server = StubServer { respond(ByteArray(0), status) }
        val gateway = KtorFileTransferGateway(server.client, tokenProvider = { null })
        val destination = File(directory, "keep.png").apply { writeBytes(byteArrayOf(9)) }

        val notFound = gateway.downloadFile("https://cdn.example/r.png", destination)
        status = HttpStatusCode.OK
        val empty = gateway.downloadFile("https://cdn.example/r.png", destination)
        // An ftp URL is expected to be refused as an invalid download address.
        val badUrl = gateway.downloadFile("ftp://cdn.example/r.png", destination)

        assertEquals(AppResult.Error(404, "请求失败"), notFound)
        assertEquals(AppResult.Error(-1, "响应数据为空"), empty)
        assertEquals(AppResult.Error(-1, "下载地址无效"), badUrl)
        // The original single byte survives all three failures.
        assertContentEquals(byteArrayOf(9), destination.readBytes())
        assertFalse(Files.list(directory.toPath()).use { files -> files.anyMatch { it.fileName.toString().endsWith(".download") } })
    }
}
