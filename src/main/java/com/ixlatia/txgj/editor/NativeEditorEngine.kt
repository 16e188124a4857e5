/*
 * Wraps a native editor library loaded through JNA behind EditorEngine, keeping one native
 * document handle that each operation reads or replaces. Commands reach native code as JSON
 * strings built by toWireJson, and pixel data goes as off-heap Memory copies. Results come back in
 * three ways: status codes, native buffers that are copied into Kotlin arrays and then freed, or a
 * JSON snapshot. parseSnapshot turns that snapshot into EditorSnapshot, filling defaults for
 * missing or mistyped fields. A failure throws EditorException with the library's last error text
 * when it is non-blank, else a fixed message, and the companion's create checks the path and ABI
 * version before the engine counts as available.
 */
package com.ixlatia.txgj.editor

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * EditorEngine over the native editor library, loaded through JNA with UTF-8 strings. The library is
 * found through the txgj.editor.native.library system property or the TXGJ_EDITOR_NATIVE_LIBRARY
 * environment variable; without it the engine reports itself unavailable and holds no document.
 * One engine holds one document, and every native call on it runs under the engine's lock.
 */
class NativeEditorEngine private constructor(
    private val library: EditorNativeLibrary?,
    override val availability: EditorAvailability,
) : EditorEngine {
    /**
     * Guards document and every native call; all public methods synchronize on it, so the private
     * helpers run with it already held.
     */
    private val lock = Any()
    /**
     * Native handle of the current document: null before the first new or open and after close.
     */
    private var document: Pointer? = null

    override fun newDocument(width: Int, height: Int) = synchronized(lock) {
        // If create returns null, fail throws before replace runs, so the current document stays
        // open.
        replace(native().txgj_editor_create(width, height) ?: fail("无法新建文档。"))
    }

    override fun openPsd(bytes: ByteArray, allowWarnings: Boolean) = synchronized(lock) {
        // The new handle stays apart from document until preflight passes, so a rejected file
        // leaves the open document untouched; an empty byte array passes a null pointer with
        // length 0.
        val opened = native().txgj_editor_open_psd(bytes.toMemory(), bytes.size.toLong()) ?: fail("无法打开 PSD 文件。")
        if (!allowWarnings) {
            // When warnings are not allowed, any snapshot warning closes the just-opened handle
            // and throws EditorPreflightException with the full warning list.
            val warnings = readSnapshot(opened).warnings
            if (warnings.isNotEmpty()) {
                native().txgj_editor_close(opened)
                throw EditorPreflightException(warnings)
            }
        }
        replace(opened)
    }

    override fun openImage(pixels: EditorPreview, name: String) = synchronized(lock) {
        // Builds a fresh document sized to the image, which replaces the current one only after
        // every import step succeeds.
        val created = native().txgj_editor_create(pixels.width, pixels.height) ?: fail("无法新建文档。")
        try {
            val command = EditorCommand("add_image", buildJsonObject { put("name", name); put("x", 0); put("y", 0) })
            // Row stride is width * 4, tightly packed RGBA; a 100x50 image gives a 400-byte
            // stride.
            check(native().txgj_editor_put_pixels(created, command.toWireJson(), pixels.rgba.toMemory(), pixels.width, pixels.height, pixels.width * 4), "无法导入图片。")
            // The revision reached after the import is sent to set_saved as the saved revision.
            val revision = readSnapshot(created).revision
            check(native().txgj_editor_dispatch(created, EditorCommand("set_saved", buildJsonObject { put("revision", revision) }).toWireJson()), "无法导入图片。")
        } catch (error: Exception) {
            native().txgj_editor_close(created)
            throw error
        }
        replace(created)
    }

    override fun snapshot(): EditorSnapshot = synchronized(lock) {
        // With no document open this returns a default EditorSnapshot instead of throwing.
        document?.let(::readSnapshot) ?: EditorSnapshot()
    }

    override fun dispatch(command: EditorCommand) = synchronized(lock) {
        // A nonzero status from the native call becomes an EditorException through check.
        check(native().txgj_editor_dispatch(requireDocument(), command.toWireJson()), "编辑操作失败。")
    }

    override fun putPixels(command: EditorCommand, pixels: EditorPreview) = synchronized(lock) {
        check(
            native().txgj_editor_put_pixels(requireDocument(), command.toWireJson(), pixels.rgba.toMemory(), pixels.width, pixels.height, pixels.width * 4),
            "写入图像失败。",
        )
    }

    override fun render(maxDimension: Int): EditorPreview = synchronized(lock) {
        // readPixels supplies the out-parameters that the native call fills with output width,
        // height and byte count.
        readPixels("渲染失败。") { width, height, size -> native().txgj_editor_render(requireDocument(), maxDimension, width, height, size) }
    }

    override fun renderLayer(layerId: String, maxDimension: Int): EditorPreview = synchronized(lock) {
        readPixels("图层缩略图渲染失败。") { width, height, size ->
            native().txgj_editor_render_layer(requireDocument(), layerId, maxDimension, width, height, size)
        }
    }

    override fun preview(command: EditorCommand, maxDimension: Int): EditorPreview = synchronized(lock) {
        readPixels("临时预览失败。") { width, height, size ->
            native().txgj_editor_preview(requireDocument(), command.toWireJson(), maxDimension, width, height, size)
        }
    }

    // 0 means no layer at that point.
    override fun hitTest(x: Float, y: Float): String? = synchronized(lock) {
        // The native id is a Long, returned as its decimal string.
        native().txgj_editor_hit_test(requireDocument(), x.toDouble(), y.toDouble()).takeIf { it != 0L }?.toString()
    }

    override fun writePsd(psb: Boolean): ByteArray = synchronized(lock) {
        val size = LongByReference()
        // The psb flag crosses as 1 or 0; size is filled with the byte count of the returned
        // buffer.
        val buffer = native().txgj_editor_write_psd(requireDocument(), if (psb) 1 else 0, size) ?: fail("PSD 写入失败。")
        try {
            // Size is narrowed from Long to Int before copying, and the native buffer is freed in
            // finally even if the copy throws.
            buffer.getByteArray(0, size.value.toInt())
        } finally {
            native().txgj_editor_free(buffer)
        }
    }

    override fun close() = synchronized(lock) {
        // Closing twice does nothing more, since document is cleared after the first close; an
        // unavailable engine never holds a document, so native() is not reached.
        document?.let { native().txgj_editor_close(it) }
        document = null
    }

    /**
     * Every native call goes through here; an unavailable engine throws with the reason recorded
     * at creation, or a fallback message when none was set.
     */
    private fun native(): EditorNativeLibrary =
        library ?: throw EditorException(availability.reason ?: "图像编辑引擎不可用。")

    /**
     * Operations that need an open document throw EditorException when none is open.
     */
    private fun requireDocument(): Pointer = document ?: throw EditorException("请先新建或打开图片。")

    /**
     * Callers must hold lock; the old handle is closed before the new one is stored, so at most
     * one handle is owned at a time.
     */
    private fun replace(next: Pointer) {
        document?.let { native().txgj_editor_close(it) }
        document = next
    }

    private fun readSnapshot(target: Pointer): EditorSnapshot {
        // The snapshot is a UTF-8 JSON string in a native buffer that must go back through
        // txgj_editor_free; finally frees it even when parsing throws.
        val raw = native().txgj_editor_snapshot(target) ?: fail("无法读取文档状态。")
        try {
            return parseSnapshot(raw.getString(0, "UTF-8"))
        } finally {
            native().txgj_editor_free(raw)
        }
    }

    /**
     * Shared by render, renderLayer and preview: call fills width, height and size, a null result
     * becomes fail(message), and the native buffer is freed after the copy.
     */
    private fun readPixels(
        message: String,
        call: (IntByReference, IntByReference, LongByReference) -> Pointer?,
    ): EditorPreview {
        val width = IntByReference()
        val height = IntByReference()
        val size = LongByReference()
        val buffer = call(width, height, size) ?: fail(message)
        try {
            return EditorPreview(width.value, height.value, buffer.getByteArray(0, size.value.toInt()))
        } finally {
            native().txgj_editor_free(buffer)
        }
    }

    /**
     * Native calls return 0 on success; any other code fails with the library's last error or
     * message.
     */
    private fun check(code: Int, message: String) {
        if (code != 0) fail(message)
    }

    /**
     * Prefers the library's last error, read as UTF-8, when present and not blank; because it goes
     * through native(), an unavailable engine throws its availability error instead.
     */
    private fun fail(message: String): Nothing =
        throw EditorException(native().txgj_editor_last_error()?.getString(0, "UTF-8")?.takeIf { it.isNotBlank() } ?: message)

    companion object {
        const val LibraryProperty = "txgj.editor.native.library"
        const val LibraryEnvironment = "TXGJ_EDITOR_NATIVE_LIBRARY"
        private const val AbiVersion = 1

        // The system property wins only when non-blank; otherwise the environment variable is
        // used, which may be null.
        fun create(): NativeEditorEngine =
            create(System.getProperty(LibraryProperty)?.takeIf { it.isNotBlank() } ?: System.getenv(LibraryEnvironment))

        fun create(libraryPath: String?): NativeEditorEngine {
            // Null or blank paths, and paths that are not regular files, yield an unavailable
            // engine rather than an exception.
            val file = libraryPath?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
            if (file == null || !file.isFile) {
                return NativeEditorEngine(null, EditorAvailability(false, "未找到图像编辑引擎，暂时无法编辑图片。"))
            }
            return try {
                // Strings crossing the boundary, both arguments and returned text, use UTF-8.
                val library = Native.load(
                    file.path,
                    EditorNativeLibrary::class.java,
                    mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"),
                )
                // A library whose ABI version differs is loaded but not kept; the engine is built
                // without it and reports unavailable.
                if (library.txgj_editor_abi_version() != AbiVersion) {
                    NativeEditorEngine(null, EditorAvailability(false, "图像编辑引擎版本不匹配。"))
                } else {
                    NativeEditorEngine(library, EditorAvailability(true))
                }
            } catch (error: UnsatisfiedLinkError) {
                NativeEditorEngine(null, EditorAvailability(false, "图像编辑引擎加载失败：${error.message}"))
            }
        }
    }
}

/**
 * Copies the array into native memory; empty arrays map to null, since Memory needs a positive
 * size.
 */
private fun ByteArray.toMemory(): Memory? =
    if (isEmpty()) null else Memory(size.toLong()).also { it.write(0, this, 0, size) }

// An "op" entry in args is dropped; the command's own op is always written.
fun EditorCommand.toWireJson(): String =
    buildJsonObject {
        args.forEach { (key, value) ->
            if (key != "op") put(key, value)
        }
        // Writing op last places it after the args; op "add_image" with args name, x=0, y=0 gives
        // {"name":…,"x":0,"y":0,"op":"add_image"}.
        put("op", op)
    }.toString()

private fun parseSnapshot(raw: String): EditorSnapshot {
    // Throws if the text is not a JSON object; every field below falls back to a default when
    // missing or of the wrong type.
    val root = Json.parseToJsonElement(raw).jsonObject
    // Entries that are not objects, or lack a string id, are skipped rather than failing the
    // snapshot.
    val layers = (root["layers"] as? JsonArray)?.mapNotNull { item ->
        val layer = item as? JsonObject ?: return@mapNotNull null
        val id = layer.str("id") ?: return@mapNotNull null
        val textObject = layer["text"] as? JsonObject
        val smartObject = layer["smartObject"] as? JsonObject
        // mask is true for either a boolean true or a mask object.
        EditorLayer(
            id = id,
            name = layer.str("name") ?: "图层",
            type = layer.str("type") ?: "pixel",
            visible = layer.bool("visible", true),
            opacity = layer.float("opacity", 1f),
            x = layer.float("x"),
            y = layer.float("y"),
            width = layer.int("width"),
            height = layer.int("height"),
            parentId = layer.str("parentId"),
            mask = layer.bool("mask") || layer["mask"] is JsonObject,
            clipping = layer.bool("clipping"),
            blendMode = layer.str("blendMode") ?: "normal",
            maskEnabled = layer.bool("maskEnabled", true),
            locked = layer.bool("locked"),
            smartObject = smartObject?.let {
                // sourceWidth and sourceHeight are read as floats and truncated, so 120.9 becomes
                // 120.
                EditorSmartObject(
                    sourceId = it.str("sourceId").orEmpty(),
                    embedded = it.bool("embedded"),
                    replaceable = it.bool("replaceable"),
                    lockReason = it.str("lockReason"),
                    transformable = it.bool("transformable"),
                    sourceWidth = it.float("sourceWidth").toInt(),
                    sourceHeight = it.float("sourceHeight").toInt(),
                )
            },
            text = textObject?.let {
                // The text spec takes its position from the layer's x and y and its layerId from
                // the layer's own id.
                EditorTextSpec(
                    text = it.str("text").orEmpty(),
                    fontFamily = it.str("fontFamily") ?: "sans-serif",
                    fontSize = it.float("fontSize", 32f),
                    color = it.str("color") ?: "#000000",
                    x = layer.float("x"),
                    y = layer.float("y"),
                    layerId = id,
                    name = layer.str("name") ?: "文字",
                )
            },
        )
    }.orEmpty()
    // Capabilities accept an array of names, or an object whose keys count only when their value
    // is boolean true; {"a":true,"b":false} gives {"a"}.
    val capabilities = when (val raw = root["capabilities"]) {
        is JsonArray -> raw.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
        is JsonObject -> raw.filterValues { (it as? JsonPrimitive)?.booleanOrNull == true }.keys
        else -> emptySet()
    }
    // width and height fall back to the short keys w and h, then to 0.
    return EditorSnapshot(
        width = root.int("width", root.int("w")),
        height = root.int("height", root.int("h")),
        revision = root.long("revision"),
        savedRevision = root.long("savedRevision"),
        dirty = root.bool("dirty"),
        canUndo = root.bool("canUndo"),
        canRedo = root.bool("canRedo"),
        activeLayerId = root.str("activeLayerId"),
        layers = layers,
        warnings = (root["warnings"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
        capabilities = capabilities,
        selection = (root["selection"] as? JsonObject)?.let {
            // outlineLoops is an array of point arrays; loops that are not arrays and points that
            // are not objects are dropped.
            EditorSelection(
                x = it.int("x"),
                y = it.int("y"),
                width = it.int("width"),
                height = it.int("height"),
                type = it.str("type") ?: "rect",
                outlineLoops = (it["outlineLoops"] as? JsonArray)?.mapNotNull { loop ->
                    (loop as? JsonArray)?.mapNotNull { point ->
                        (point as? JsonObject)?.let { pointObject ->
                            EditorPoint(pointObject.float("x"), pointObject.float("y"))
                        }
                    }
                }.orEmpty(),
                outlineApproximate = it.bool("outlineApproximate"),
            )
        },
        blendModes = (root["blendModes"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
        pendingEdit = (root["pendingEdit"] as? JsonObject)?.let { pending ->
            EditorPendingEdit(
                token = pending.long("token"),
                kind = pending.str("kind").orEmpty(),
                layerId = pending.str("layerId"),
                baseRevision = pending.long("baseRevision"),
                baseDirty = pending.bool("baseDirty"),
                changed = pending.bool("changed"),
            )
        },
    )
}

/**
 * Each typed reader returns null or its default when the key is absent, not a primitive, or
 * unparsable; a JSON null string reads as null.
 */
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * intOrNull rejects fractional text, so 12.5 reads as the default.
 */
private fun JsonObject.int(key: String, default: Int = 0): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: default
private fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
private fun JsonObject.float(key: String, default: Float = 0f): Float = (this[key] as? JsonPrimitive)?.floatOrNull ?: default
private fun JsonObject.bool(key: String, default: Boolean = false): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: default
