/*
 * Checks that the cloud image gateway builds each request and decodes the server's envelope into
 * submit, record and task results. POSTs carry JSON bodies, GETs carry ids in the URL, and each
 * carries the lease token header. Every test routes the gateway's client through a StubServer,
 * which records each request so assertions can read the last one after the call returns. The token
 * provider returns a different value, or null, so the header checks show that the explicit lease
 * argument is what gets sent. Invalid ids are checked for an early error with an empty request
 * list.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.SingleImageTaskRequest
import com.ixlatia.txgj.pc.core.network.TextToImageRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class KtorCloudImageTaskGatewayTest {
    /**
     * Parses the request body so the comparison ignores key order and whitespace in the serialized
     * JSON.
     */
    private fun jsonBody(text: String) = Json.parseToJsonElement(text)

    @Test
    fun `a text-to-image task is posted as JSON and its submit result decoded`() = runBlocking {
        // The envelope holds a recordId of 42 and a useRecordId of 0. The test expects
        // resolvedRecordId 42, so a zero useRecordId does not override the recordId.
        val server = StubServer { json("""{"code":0,"result":{"recordId":42,"useRecordId":0,"taskId":"t-1","queue":3}}""") }
        val gateway = KtorCloudImageTaskGateway(server.client, tokenProvider = { "other" })

        // The cast throws ClassCastException, and so fails the test, if the gateway returns an
        // Error instead of Success.
        val submitted = (gateway.textToImage(TextToImageRequest("一只猫", "16:9"), "lease") as AppResult.Success).data

        assertEquals(HttpMethod.Post, server.last.method)
        assertEquals("https://bus.example/generateImage", server.last.url.toString())
        assertEquals("lease", server.last.headers["token"])
        // withoutParameters drops any charset parameter, so only the media type is compared.
        assertEquals(ContentType.Application.Json, server.last.body.contentType?.withoutParameters())
        assertEquals(
            JsonObject(mapOf("prompt" to JsonPrimitive("一只猫"), "aspectRatio" to JsonPrimitive("16:9"))),
            jsonBody(server.last.bodyText()),
        )
        assertEquals(42L, submitted.resolvedRecordId)
        assertEquals("t-1", submitted.taskId)
        assertEquals(3, submitted.normalizedQueue)
    }

    @Test
    fun `an image task leaves out a missing prompt and takes a result URL at once`() = runBlocking {
        // The URL carries leading and trailing spaces. normalizedResultUrl is expected trimmed,
        // and available straight from the submit response.
        val server = StubServer { json("""{"code":0,"result":{"afterImgUrl":" https://cdn.example/a.png "}}""") }
        val gateway = KtorCloudImageTaskGateway(server.client, tokenProvider = { null })

        // Only fileUrl is given, and the body must hold just mainImageUrl, so a missing prompt is
        // left out rather than sent as null.
        val submitted = (gateway.hdRestore(SingleImageTaskRequest(fileUrl = "https://files.example/u/1.png"), "lease") as AppResult.Success).data

        assertEquals("https://bus.example/hdRestore", server.last.url.toString())
        assertEquals(JsonObject(mapOf("mainImageUrl" to JsonPrimitive("https://files.example/u/1.png"))), jsonBody(server.last.bodyText()))
        assertEquals("https://cdn.example/a.png", submitted.normalizedResultUrl)
    }

    @Test
    fun `polling reads the use record and the task status`() = runBlocking {
        val server = StubServer { request ->
            if (request.url.encodedPath == "/use-record/get") {
                json("""{"code":0,"result":{"id":42,"status":"2","afterImg":"/out/r.png","domain":"https://cdn.example/","failReason":{"why":1}}}""")
            } else {
                // The nested result.image_url is expected as the task's result URL even though
                // status FAILED marks the task as failed.
                json("""{"code":0,"result":{"taskId":"a b","status":"FAILED","result":{"image_url":"https://cdn.example/t.png","n":{"x":1}}}}""")
            }
        }
        val gateway = KtorCloudImageTaskGateway(server.client, tokenProvider = { null })

        val record = (gateway.getUseRecord(42L, "lease") as AppResult.Success).data
        // Captured before the second call, because last moves on to the task status request.
        val recordRequest = server.last
        // The id is passed padded with spaces, and the expected path segment is a+b, so it is
        // trimmed and its inner space encoded as +.
        val task = (gateway.getModelTaskStatus(" a b ", "lease") as AppResult.Success).data

        assertEquals("https://bus.example/use-record/get?id=42", recordRequest.url.toString())
        assertEquals("https://cdn.example/out/r.png", record.normalizedResultUrl)
        assertEquals("""{"why":1}""", record.failReasonText)
        assertEquals(false, record.isFailed)
        assertEquals("https://bus.example/taskStatus/a+b", server.last.url.toString())
        assertEquals("https://cdn.example/t.png", task.normalizedResultUrl)
        assertTrue(task.isFailed)
    }

    @Test
    fun `invalid record and task ids are refused without a request`() = runBlocking {
        // Any request reaching the stub throws, so the checks below also show that neither call
        // reached the server.
        val server = StubServer { error("no request expected") }
        val gateway = KtorCloudImageTaskGateway(server.client, tokenProvider = { null })

        // A record id of 0 and a blank task id each give an error with code -1.
        assertEquals(AppResult.Error(-1, "记录ID无效"), gateway.getUseRecord(0L, "lease"))
        assertEquals(AppResult.Error(-1, "任务ID为空"), gateway.getModelTaskStatus("  ", "lease"))
        assertTrue(server.requests.isEmpty())
    }
}
