/*
 * Test helpers that put the program's own HTTP client setup over Ktor's MockEngine, keeping every
 * request in order so tests can assert on what was sent. Handlers build replies with json, while
 * bodyText and form read request bodies back. withProperties swaps system properties for the
 * length of a block.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.engine.config
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf

/** The program's own client over a MockEngine that records each request. */
class StubServer(private val answer: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) {
    /**
     * Appended before the answer runs, so a request is recorded even when the answer throws.
     */
    val requests = mutableListOf<HttpRequestData>()

    /**
     * Built through defaultHttpClient, so requests pass through the same client setup the program
     * uses.
     */
    val client: HttpClient = defaultHttpClient(
        MockEngine.config {
            addHandler { request ->
                requests += request
                answer(request)
            }
        },
    )

    /**
     * Throws NoSuchElementException if no request has been made yet.
     */
    val last: HttpRequestData get() = requests.last()
}

/**
 * Replies with the given text and a JSON content type, with status 200 unless another is given.
 */
fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK): HttpResponseData =
    respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

/**
 * Works only for form-encoded bodies; any other body type makes the cast throw. A repeated name
 * yields its first value.
 */
fun HttpRequestData.form(): Map<String, String?> =
    (body as FormDataContent).formData.names().associateWith { (body as FormDataContent).formData[it] }

/**
 * Decodes the body bytes as UTF-8.
 */
suspend fun HttpRequestData.bodyText(): String = body.toByteArray().decodeToString()

/** Sets system properties for the block and restores the previous values. */
inline fun <T> withProperties(vararg values: Pair<String, String>, block: () -> T): T {
    // Records prior values, null where a property was unset, before any are changed.
    val previous = values.associate { (key, _) -> key to System.getProperty(key) }
    values.forEach { (key, value) -> System.setProperty(key, value) }
    try {
        return block()
    } finally {
        // Properties that were unset are cleared, because System.setProperty throws on a null
        // value.
        previous.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }
}
