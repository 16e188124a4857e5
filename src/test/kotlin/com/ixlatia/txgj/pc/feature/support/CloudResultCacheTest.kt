/*
 * Tests CloudResultCache.getOrDownload against a stub HTTP server reached through
 * KtorFileTransferGateway. The first call for a record and URL stores a file in that record's
 * cache directory, and later calls return the file without a request. A decodable local processed
 * file is copied instead of downloaded. served controls what the stub answers, with null giving
 * 404, and server.requests counts the downloads. Files go under the temporary app home, and
 * cleanUp deletes the owner's workbench results folder and temp.
 */
package com.ixlatia.txgj.pc.feature.support

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.records.deleteRecordCacheFiles
import com.ixlatia.txgj.pc.foundation.network.KtorFileTransferGateway
import com.ixlatia.txgj.pc.foundation.network.StubServer
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.TemporaryAppHome
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.exists
import kotlin.io.path.writeBytes
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The cloud result cache: a result is fetched once per record and URL, reused after, and removed with its record. */
class CloudResultCacheTest {
    /**
     * The owner varies from run to run, between 920,000,000 and 920,999,999, so folders from
     * earlier runs are not reused.
     */
    private val owner = 920_000_000L + (System.nanoTime() % 1_000_000L)
    /**
     * A real 4×3 PNG, so any check that decodes the result succeeds.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    private var served: ByteArray? = png
    /**
     * Answers with served, or with an empty 404 when served is null.
     */
    private val server = StubServer { served?.let { respond(it) } ?: respond("", HttpStatusCode.NotFound) }
    /**
     * With no token, requests go out without a session.
     */
    private val gateway = KtorFileTransferGateway(server.client, tokenProvider = { null })
    private val temp = Files.createTempDirectory("txgj-cloud-cache-")

    init {
        // Runs in init, so app paths point at the temporary home before any test uses
        // DesktopAppPaths.
        TemporaryAppHome.dataDirectory()
    }

    @AfterTest
    fun cleanUp() {
        DesktopAppPaths.workbenchResultsDirectory(owner).toFile().deleteRecursively()
        temp.toFile().deleteRecursively()
    }

    private fun cloudRecord(id: Long = 1, processed: Path? = null) = ProcessingRecord(
        id = id,
        ownerUserId = owner,
        kind = RecordKind.Item,
        featureId = AppFeature.HD_RESTORE.code,
        productId = 0,
        originalFilePath = temp.resolve("photo.jpg"),
        processedFilePath = processed,
        status = RecordStatus.Running,
        errorMessage = "云端处理完成，云端记录ID: 5，结果: https://cdn.example/r.png",
    )

    /**
     * The progress callback is ignored.
     */
    private suspend fun fetch(record: ProcessingRecord, url: String = "https://cdn.example/r.png") =
        CloudResultCache.getOrDownload(record, url, gateway) {}

    @Test
    fun `a result is downloaded once into its record's cache and reused after`() = runBlocking {
        val record = cloudRecord()

        val first = assertIs<AppResult.Success<File>>(fetch(record)).data
        // The name comes from the original photo.jpg plus a suffix for the HD restore feature,
        // saved as .png.
        assertEquals("photo_txgj_hd_restore.png", first.name)
        assertTrue(first.toPath().startsWith(CloudResultCache.directory(record)))
        assertContentEquals(png, first.readBytes())
        // Only the finished file is left; the .download file it was written to is gone.
        assertEquals(listOf(first.name), first.parentFile.list()!!.toList())

        // The same file comes back, and the server still saw only one request.
        assertEquals(first, assertIs<AppResult.Success<File>>(fetch(record)).data)
        assertEquals(1, server.requests.size)
        // Another URL of the same record is another entry.
        assertIs<AppResult.Success<File>>(fetch(record, "https://cdn.example/other.png"))
        assertEquals(2, server.requests.size)
    }

    @Test
    fun `a readable local result is copied instead of downloaded, an unreadable one is not`() = runBlocking {
        val local = temp.resolve("local.png").also { it.writeBytes(png) }
        // The local file decodes as an image, so it is copied; nothing is fetched, and the local
        // file stays in place.
        val copied = assertIs<AppResult.Success<File>>(fetch(cloudRecord(processed = local))).data
        assertContentEquals(png, copied.readBytes())
        assertTrue(server.requests.isEmpty())
        assertTrue(local.exists())

        val broken = temp.resolve("broken.png").also { it.writeBytes("not an image".toByteArray()) }
        // Id 2 gives a separate cache entry. The broken file does not decode, so the result is
        // downloaded instead.
        val downloaded = assertIs<AppResult.Success<File>>(fetch(cloudRecord(id = 2, processed = broken))).data
        assertContentEquals(png, downloaded.readBytes())
        assertEquals(1, server.requests.size)
    }

    @Test
    fun `a failed download caches nothing, and a later one succeeds`() = runBlocking {
        val record = cloudRecord()
        served = null

        // The stub's 404 comes back as an AppResult.Error carrying that code.
        assertEquals(404, assertIs<AppResult.Error>(fetch(record)).code)
        // No file is left in the directory after the failure, not even a partial download.
        assertTrue(CloudResultCache.directory(record).toFile().walk().none { it.isFile })

        served = png
        assertIs<AppResult.Success<File>>(fetch(record))
        // The second request shows that the failure was not cached.
        assertEquals(2, server.requests.size)
    }

    @Test
    fun `deleting a cloud record's cache removes its results and no other record's`() = runBlocking {
        val record = cloudRecord()
        val other = cloudRecord(id = 2)
        fetch(record)
        fetch(other)

        // Removes record's cache only; other was fetched the same way and keeps its directory.
        assertEquals(emptyList(), deleteRecordCacheFiles(listOf(record)))

        assertFalse(CloudResultCache.directory(record).exists())
        assertTrue(CloudResultCache.directory(other).exists())
    }
}
