package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The shared client: unknown keys are skipped, a null for a field with a default takes the
 * default, and null request fields are left out of the JSON.
 */
fun defaultHttpClient(engine: HttpClientEngineFactory<HttpClientEngineConfig> = CIO): HttpClient = HttpClient(engine) {
    install(ContentNegotiation) {
        json(
            Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
                explicitNulls = false
            },
        )
    }
}
