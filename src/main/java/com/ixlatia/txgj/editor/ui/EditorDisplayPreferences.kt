/*
 * Loads grid and canvas display settings once from an optional JSON file, and saves changes by
 * writing a temp file beside it and then moving it over the target. Settings and loadError are
 * Compose snapshot state, and after construction only apply changes them.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 原子持久化网格和画布显示设置。
 *
 * 写入失败不会改变当前公开状态，避免 UI 显示尚未安全保存的偏好。
 */
class EditorDisplayPreferences(private val file: File? = null) {
    private var settingsState by mutableStateOf(EditorDisplaySettings())
    var settings: EditorDisplaySettings
        get() = settingsState
        private set(value) { settingsState = value }
    private var loadErrorState by mutableStateOf<String?>(null)
    var loadError: String?
        get() = loadErrorState
        private set(value) { loadErrorState = value }
    // apply 会替换整份 JSON 配置；唯一锁确保同进程保存不会交错覆盖
    private val writeMutex = Mutex()

    init {
        if (file != null && file.exists()) {
            try {
                // Any read, parse or field error jumps to the catch, so one bad field rejects the
                // whole file.
                val stored = displaySettingsJson.parseToJsonElement(file.readText()).jsonObject

                // Absent keys fall back field by field: {"gridColors":"Light"} yields Medium,
                // Light and Theme.
                settings = EditorDisplaySettings(
                    gridSize = stored.enumField("gridSize", EditorGridSize.Medium),
                    gridColors = stored.enumField("gridColors", EditorGridColors.Light),
                    workspaceBackground = stored.enumField("workspaceBackground", EditorWorkspaceBackground.Theme),
                )
            } catch (exception: Exception) {
                // Settings keep their defaults here, and the message stays until a later apply
                // succeeds.
                loadError = "显示设置读取失败，暂用默认设置。保存后将替换原配置。"
            }
        }
    }

    /**
     * Saves run one at a time. If a file step throws, the caller gets the exception and the state
     * keeps its old values. A null file updates memory only.
     */
    suspend fun apply(next: EditorDisplaySettings) {
        writeMutex.withLock {
            if (file != null) {
                withContext(Dispatchers.IO) {
                    // Made absolute so that parent is non-null even for a bare file name.
                    val path = file.toPath().toAbsolutePath()
                    Files.createDirectories(path.parent)
                    // Created beside the target so the move stays on one file system.
                    val temp = Files.createTempFile(path.parent, ".editor-display-", ".tmp")
                    try {
                        val stored = buildJsonObject {
                            put("gridSize", next.gridSize.name)
                            put("gridColors", next.gridColors.name)
                            put("workspaceBackground", next.workspaceBackground.name)
                        }
                        Files.writeString(
                            temp,
                            displaySettingsJson.encodeToString(JsonObject.serializer(), stored),
                        )
                        // An atomic replace keeps readers from seeing a half-written file. Where
                        // that is not supported, a plain replacing move is used.
                        try {
                            Files.move(
                                temp,
                                path,
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING,
                            )
                        } catch (_: AtomicMoveNotSupportedException) {
                            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING)
                        }
                    } finally {
                        // Does nothing after a successful move, since the temp path is gone, and
                        // otherwise removes the leftover file.
                        Files.deleteIfExists(temp)
                    }
                }
            }
            // Reached only after the write succeeded, and still under the lock, so the order of
            // state changes matches the order of saves.
            settings = next
            // The file now holds valid content, so the earlier read error no longer applies.
            loadError = null
        }
    }
}

/**
 * 解码一个可选枚举值；字段存在但不是字符串时按非法配置处理。
 */
private inline fun <reified T : Enum<T>> JsonObject.enumField(name: String, fallback: T): T = this[name]?.jsonPrimitive
    ?.let { value ->
        if (!value.isString) throw IllegalArgumentException("Invalid display preference: $name")
        // An unknown name makes enumValueOf throw, which loading treats like a malformed file.
        enumValueOf<T>(value.content)
    } ?: fallback

private val displaySettingsJson = Json { ignoreUnknownKeys = false }
