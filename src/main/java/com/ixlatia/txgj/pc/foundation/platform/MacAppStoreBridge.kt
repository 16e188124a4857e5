/*
 * Loads a bundled macOS store library through JNA and drives its asynchronous operations with JSON
 * requests. prepareRuntime points the JNA, SQLite and Skiko native library paths at the bundled
 * directory and replaces user.home with a path reported by the native side. perform adds an action
 * field to a JSON request, starts the operation, then polls every 100 ms until a result string
 * arrives. Every native string passes through takeString, which frees it, and a result with status
 * "error" becomes an exception.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.ixlatia.txgj.pc.foundation.config.DesktopDistribution
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object MacAppStoreBridge {
    /**
     * Resolved once, on first use; it fails if the resources-dir property is absent, and
     * canonicalFile resolves symlinks in the path.
     */
    private val directory by lazy {
        val path = System.getProperty("compose.application.resources.dir") ?: error("商店原生资源目录缺失")
        File(path, "store-native").canonicalFile
    }

    /**
     * Loaded once, on first access, with UTF-8 string conversion for every String argument and
     * result.
     */
    internal val library by lazy {
        Native.load(File(directory, "libtxgj-store.dylib").absolutePath, MacAppStoreNativeLibrary::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
    }

    fun prepareRuntime() {
        if (!DesktopDistribution.isMacAppStore) return
        // Set only when a bundled JNA dispatch library exists; nounpack stops JNA from extracting
        // its own copy.
        if (File(directory, "libjnidispatch.jnilib").isFile) {
            System.setProperty("jna.boot.library.path", directory.absolutePath)
            System.setProperty("jna.nounpack", "true")
        }
        if (File(directory, "libsqlitejdbc.dylib").isFile) {
            System.setProperty("org.sqlite.lib.path", directory.absolutePath)
            System.setProperty("org.sqlite.lib.name", "libsqlitejdbc.dylib")
        }
        if (directory.listFiles()?.any { it.name.startsWith("libskiko-macos-") && it.extension == "dylib" } == true) {
            System.setProperty("skiko.library.path", directory.absolutePath)
        }
        // This is the first access to library, so JNA loads only after the boot path above has
        // been set; a null home aborts startup.
        val home = takeString(library.txgj_store_home()) ?: error("无法确定商店应用数据目录")
        System.setProperty("user.home", home)
    }

    /**
     * Copies the native string, then frees it in finally, even if decoding throws; null is
     * returned without a free call, and no pointer may be used again afterwards.
     */
    internal fun takeString(pointer: Pointer?): String? {
        if (pointer == null) return null
        try { return pointer.getString(0, "UTF-8") } finally { library.txgj_store_free(pointer) }
    }

    suspend fun perform(action: String, values: JsonObject = buildJsonObject {}): JsonObject = withContext(Dispatchers.IO) {
        if (!DesktopDistribution.isMacAppStore) error("当前应用不使用苹果商店服务")
        // On a key clash the later pair wins, so this action replaces any "action" entry in
        // values.
        val payload = JsonObject(values + ("action" to JsonPrimitive(action)))
        val operation = takeString(library.txgj_store_begin(payload.toString())) ?: error("无法启动苹果服务")
        // Becomes true only once a result has been taken, so the finally block abandons the
        // operation only on exceptions or cancellation.
        var completed = false
        // Poll the native operation until it yields a result; abandon it if polling fails or is cancelled.
        try {
            while (true) {
                val response = takeString(library.txgj_store_result(operation))
                if (response != null) {
                    completed = true
                    return@withContext requireSuccess(response)
                }
                // Also a cancellation point: cancelling the caller exits here and triggers the
                // abandon.
                delay(100)
            }
            // Not reached: the loop ends only by returning or throwing. This gives the block its type.
            @Suppress("UNREACHABLE_CODE")
            error("苹果服务未返回结果")
        } finally {
            if (!completed) library.txgj_store_abandon(operation)
        }
    }

    internal fun requireSuccess(value: String): JsonObject {
        val result = Json.parseToJsonElement(value).jsonObject
        // Only an explicit "error" status fails; a missing status passes, and non-object JSON
        // throws while parsing.
        if (result["status"]?.jsonPrimitive?.content == "error") error(result["message"]?.jsonPrimitive?.content ?: "苹果服务操作失败，请重试")
        return result
    }

    suspend fun retainFileAccess(files: List<File>) {
        if (!DesktopDistribution.isMacAppStore) return
        val paths = buildJsonObject {
            put("paths", JsonArray(files.map { JsonPrimitive(it.absolutePath) }))
            // In UI preview mode the access is requested without persistence.
            put("persist", !DesktopLaunchMode.isUiPreview)
        }
        perform("retain-scopes", paths)
    }
}
