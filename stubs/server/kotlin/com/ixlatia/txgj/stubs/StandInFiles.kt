// Stand-in, not the real service: the file server (api/files/upload and the download of stored
// files) and the cloud AI image tasks of the stand-in server (replaces generateImage, editImage,
// portraitRetouch and the other task endpoints, use-record/get and taskStatus/). Files live in
// memory; a task's result is a plain transform of the uploaded image (greyscale, or an upscale for
// qualityRestore; text-to-image draws a plain gradient), ready after a poll or two.
package com.ixlatia.txgj.stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.awt.GradientPaint
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Keeps uploaded files and AI task records in memory, in two maps and two counters shared by every
 * request this class handles. upload takes the part named "file" from the body that multipartParts
 * splits, saves it under the next file id and answers with the relative path files/<id>/<encoded
 * name>; download and storedFile find the bytes again from the id segment of that path. submitTask
 * checks the prompt and the stored source image, charges the user through accounts.charge before
 * any image work, and returns early with the charge's message when it fails. Only when the charge
 * passes does it make the result (a gradient, an upscale or greyscale), store it as a PNG and
 * record it under the new record id. useRecord and taskStatus add to the same poll count on a
 * record, so the first poll by either reports it in progress and any later one reports it ready
 * with the result URL.
 */
internal class StandInFiles(private val accounts: StandInAccounts) {
    private class StoredFile(val name: String, val contentType: String, val bytes: ByteArray)

    private class UseRecord(
        val id: Long,
        val userId: Long,
        val taskId: String,
        val mainImageUrl: String?,
        val prompt: String?,
        val resultPath: String,
    ) {
        var polls = 0
        val ready: Boolean get() = polls >= 2
    }

    private val stored = HashMap<String, StoredFile>()
    private val records = HashMap<Long, UseRecord>()
    private var nextFileId = 1L
    private var nextRecordId = 1_001L

    // ---- file server ----

    private fun store(name: String, contentType: String, bytes: ByteArray): String {
        val id = (nextFileId++).toString()
        stored[id] = StoredFile(name, contentType, bytes)
        return "files/$id/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")
    }

    /** Finds a stored file from any URL whose path is one this server handed out. */
    private fun storedFile(url: String?): StoredFile? {
        val path = url?.let { runCatching { URI(it).rawPath }.getOrNull() } ?: return null
        return stored[path.removePrefix("/").removePrefix("files/").substringBefore('/')]
            ?.takeIf { path.removePrefix("/").startsWith("files/") }
    }

    fun upload(request: StubRequest): StubResponse = accounts.withUser(request) {
        val part = multipartParts(request.contentType, request.body).firstOrNull { it.name == "file" }
            ?: return@withUser StubResponse.fail("缺少上传文件")
        if (part.content.isEmpty()) return@withUser StubResponse.fail("上传文件为空")
        val name = part.filename?.substringAfterLast('/')?.substringAfterLast('\\')?.takeIf { it.isNotBlank() } ?: "upload.bin"
        val contentType = part.contentType ?: "application/octet-stream"
        val relativePath = store(name, contentType, part.content)
        StubResponse.ok(buildJsonObject {
            put("originalFilename", name)
            put("storedFilename", relativePath.substringAfterLast('/'))
            put("dateDirectory", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")))
            put("relativePath", relativePath)
            put("contentType", contentType)
            put("size", part.content.size)
            put("url", "${request.baseUrl}/$relativePath")
        })
    }

    fun download(path: String): StubResponse {
        val file = stored[path.removePrefix("files/").substringBefore('/')]
            ?: return StubResponse.text("文件不存在", status = 404)
        return StubResponse(200, file.contentType, file.bytes)
    }

    // ---- cloud image tasks ----

    fun submitTask(endpoint: String, request: StubRequest): StubResponse = accounts.withUser(request) { user ->
        if (request.json == null) return@withUser StubResponse.fail("请求参数无效")
        val (productId, label) = CloudTasks.getValue(endpoint)
        val prompt = request.jsonString("prompt")
        // The DTO key is mainImageUrl; fileUrl is the domain name some callers use.
        val mainImageUrl = request.jsonString("mainImageUrl") ?: request.jsonString("fileUrl")
        val needsPrompt = endpoint == "generateImage" || endpoint == "editImage" || endpoint == "semanticMatting"
        if (needsPrompt && prompt == null) return@withUser StubResponse.fail("请输入提示词")
        val source = if (endpoint == "generateImage") {
            null
        } else {
            val file = storedFile(mainImageUrl) ?: return@withUser StubResponse.fail("图片地址无效")
            readImage(file.bytes) ?: return@withUser StubResponse.fail("图片无法读取，请更换图片后重试")
        }
        if (endpoint in DualImageTasks && storedFile(request.jsonString("referenceImageUrl")) == null) {
            return@withUser StubResponse.fail("参考图地址无效")
        }
        val recordId = nextRecordId++
        accounts.charge(user, featureCost(productId, user.vip), sourceType = 2, reason = "AI任务：$label", productId = productId, sourceRecordId = recordId)
            ?.let { return@withUser StubResponse.fail(it) }
        val result = when {
            source == null -> drawPlainImage(request.jsonString("aspectRatio"), prompt.orEmpty())
            endpoint == "qualityRestore" -> upscale(source, if (request.jsonString("scale") == "4x") 4 else 2)
            else -> greyscale(source)
        }
        val record = UseRecord(
            id = recordId,
            userId = user.id,
            taskId = "task-$recordId",
            mainImageUrl = mainImageUrl,
            prompt = prompt,
            resultPath = store("result-$recordId.png", "image/png", png(result)),
        )
        records[recordId] = record
        StubResponse.ok(buildJsonObject {
            put("recordId", record.id)
            put("useRecordId", record.id)
            put("taskId", record.taskId)
            put("status", "queued")
            put("queue", 1)
        })
    }

    fun useRecord(request: StubRequest): StubResponse = accounts.withUser(request) { user ->
        val record = request.param("id")?.toLongOrNull()?.let(records::get)?.takeIf { it.userId == user.id }
            ?: return@withUser StubResponse.fail("记录不存在")
        record.polls++
        StubResponse.ok(buildJsonObject {
            put("id", record.id)
            put("status", if (record.ready) 2 else 1)
            put("statusMsg", if (record.ready) "处理完成" else "处理中")
            put("img", record.mainImageUrl)
            put("imgUrl", record.mainImageUrl)
            put("mainImageUrl", record.mainImageUrl)
            if (record.ready) {
                put("afterImg", record.resultPath)
                put("afterImgUrl", "${request.baseUrl}/${record.resultPath}")
            }
            put("domain", "${request.baseUrl}/")
            put("queue", if (record.ready) 0 else 1)
            put("prompt", record.prompt)
        })
    }

    fun taskStatus(request: StubRequest, taskId: String): StubResponse = accounts.withUser(request) { user ->
        val record = records.values.firstOrNull { it.taskId == taskId && it.userId == user.id }
            ?: return@withUser StubResponse.fail("任务不存在")
        record.polls++
        val resultUrl = "${request.baseUrl}/${record.resultPath}"
        StubResponse.ok(buildJsonObject {
            put("taskId", record.taskId)
            put("status", if (record.ready) "success" else "processing")
            put("queue", if (record.ready) 0 else 1)
            put("queueName", "stand-in")
            if (record.ready) {
                putJsonObject("result") { put("afterImgUrl", resultUrl) }
                put("imageUrl", resultUrl)
                put("afterImgUrl", resultUrl)
            }
        })
    }

    private companion object {
        // Endpoint -> AppFeature productId and a label for the score flow.
        val CloudTasks = mapOf(
            "generateImage" to (31 to "文生图"),
            "editImage" to (32 to "AI改图"),
            "portraitRetouch" to (33 to "人像美化"),
            "semanticMatting" to (34 to "语义抠图"),
            "oldPhotoRestore" to (35 to "老照片修复"),
            "removeWatermark" to (36 to "去水印"),
            "faceSwap" to (37 to "换脸"),
            "outfitChange" to (38 to "换装"),
            "hdRestore" to (39 to "高清修复"),
            "oneClickMatting" to (40 to "一键抠图"),
            "headSwap" to (41 to "换头"),
            "qualityRestore" to (42 to "画质修复"),
            "changeBackgroundColor" to (3 to "换底色"),
        )
        val DualImageTasks = setOf("faceSwap", "headSwap", "outfitChange")
        const val MaxResultSide = 4096

        fun readImage(bytes: ByteArray): BufferedImage? = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()

        fun greyscale(source: BufferedImage): BufferedImage {
            val out = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
            for (y in 0 until source.height) for (x in 0 until source.width) {
                val argb = source.getRGB(x, y)
                val grey = (0.299 * (argb shr 16 and 0xFF) + 0.587 * (argb shr 8 and 0xFF) + 0.114 * (argb and 0xFF)).roundToInt()
                out.setRGB(x, y, (argb and 0xFF000000.toInt()) or (grey shl 16) or (grey shl 8) or grey)
            }
            return out
        }

        fun upscale(source: BufferedImage, factor: Int): BufferedImage {
            val scale = minOf(factor.toDouble(), MaxResultSide.toDouble() / max(source.width, source.height)).coerceAtLeast(1.0)
            val out = BufferedImage((source.width * scale).roundToInt(), (source.height * scale).roundToInt(), BufferedImage.TYPE_INT_ARGB)
            val g = out.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(source, 0, 0, out.width, out.height, null)
            g.dispose()
            return out
        }

        /** A plain two-colour gradient in the asked aspect ratio, its colours taken from the prompt. */
        fun drawPlainImage(aspectRatio: String?, prompt: String): BufferedImage {
            val ratio = aspectRatio?.split(':')?.mapNotNull { it.trim().toIntOrNull() }?.takeIf { it.size == 2 && it.all { n -> n > 0 } }
                ?: listOf(1, 1)
            val long = 1024.0
            val (width, height) = if (ratio[0] >= ratio[1]) {
                long.toInt() to (long * ratio[1] / ratio[0]).roundToInt()
            } else {
                (long * ratio[0] / ratio[1]).roundToInt() to long.toInt()
            }
            val hash = prompt.hashCode()
            val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = out.createGraphics()
            g.paint = GradientPaint(0f, 0f, Color(hash and 0xFFFFFF), width.toFloat(), height.toFloat(), Color(hash.inv() and 0xFFFFFF))
            g.fillRect(0, 0, width, height)
            g.dispose()
            return out
        }
    }
}

internal class MultipartPart(val headers: List<String>, val content: ByteArray) {
    private val dispositions = headers.filter { it.startsWith("content-disposition:", ignoreCase = true) }
    val name: String? = dispositions.firstNotNullOfOrNull { NamePattern.find(it)?.groupValues?.get(1) }
    val filename: String? = dispositions.firstNotNullOfOrNull { FilenamePattern.find(it)?.groupValues?.get(1) }
    val contentType: String? = headers.firstOrNull { it.startsWith("content-type:", ignoreCase = true) }
        ?.substringAfter(':')?.trim()?.takeIf { it.isNotEmpty() }

    private companion object {
        // "name" must follow ':', ';' or a space, so "filename=" does not match it.
        val NamePattern = Regex("""[:;\s]name="?([^";]*)"?""")
        val FilenamePattern = Regex("""filename="?([^";]*)"?""")
    }
}

/** Splits a multipart/form-data body at its boundary; each part keeps its header lines. */
internal fun multipartParts(contentType: String, body: ByteArray): List<MultipartPart> {
    val boundary = Regex("""boundary="?([^";]+)"?""").find(contentType)?.groupValues?.get(1) ?: return emptyList()
    val delimiter = "--$boundary".toByteArray(StandardCharsets.ISO_8859_1)
    val headerEnd = "\r\n\r\n".toByteArray(StandardCharsets.ISO_8859_1)
    val parts = mutableListOf<MultipartPart>()
    var start = body.indexOf(delimiter, 0)
    while (start >= 0) {
        val partStart = start + delimiter.size + 2
        val next = body.indexOf(delimiter, partStart)
        val headersEnd = body.indexOf(headerEnd, partStart)
        if (next < 0 || headersEnd < 0 || headersEnd > next) break
        val headers = String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8).split("\r\n")
        // The CRLF before the next delimiter belongs to the delimiter.
        parts += MultipartPart(headers, body.copyOfRange(headersEnd + headerEnd.size, max(headersEnd + headerEnd.size, next - 2)))
        start = next
    }
    return parts
}

private fun ByteArray.indexOf(target: ByteArray, from: Int): Int {
    outer@ for (i in from..size - target.size) {
        for (j in target.indices) if (this[i + j] != target[j]) continue@outer
        return i
    }
    return -1
}
