/*
 * Builds a sample layered PSD for the local UI preview by driving an EditorSession through a fixed
 * sequence of commands. It runs only in UI-preview mode and only inside the preview data
 * directory. It copies a bundled photo out, opens it, and renames and locks the background. It
 * then adds a retouch layer, a brightness/contrast adjustment and a hidden text layer, and saves
 * the PSD plus a flattened PNG. Finally it reopens the PSD, reselects the retouch layer, marks the
 * session dirty and returns the PSD file.
 */
package com.ixlatia.txgj.pc.feature.editor

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorImageFormat
import com.ixlatia.txgj.editor.EditorPreflightException
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.editor.EditorTextSpec
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Prepares the demonstration PSD inside the isolated UI-preview directory. */
suspend fun prepareEditorPreviewDocument(
    session: EditorSession,
    directory: File,
): File {
    check(DesktopLaunchMode.isUiPreview) {
        "演示文档仅允许在本地 UI 预览中生成。"
    }
    val root = DesktopLaunchMode.previewDataDirectory
    // Making the path absolute and normalized resolves any ".." segments before the prefix check
    // below.
    val outputDirectory = directory.toPath().toAbsolutePath().normalize()
    require(outputDirectory.startsWith(root)) {
        "演示文件必须位于本次 UI 预览隔离目录。"
    }

    withContext(Dispatchers.IO) { Files.createDirectories(outputDirectory) }
    val started = System.nanoTime()
    // Prints milliseconds since start, for example 1_500_000_000 elapsed nanoseconds logs as 1500.
    fun log(phase: String) {
        println(
            "[editor-preview] $phase elapsedMs=${(System.nanoTime() - started) / 1_000_000}",
        )
    }
    val practice = File(directory, "海岸练习照片.png")
    withContext(Dispatchers.IO) {
        // Copy the bundled practice photo next to the project files.
        checkNotNull(EditorSession::class.java.getResourceAsStream("/coast-practice.png"))
            .use { input -> FileOutputStream(practice).use { output -> input.copyTo(output) } }
    }
    session.open(practice)
    // Relies on open leaving the image's single layer active; it fails fast otherwise.
    val backgroundId = requireNotNull(session.snapshot.value.activeLayerId)
    session.execute(EditorCommands.renameLayer(backgroundId, "原始照片"))
    session.execute(
        EditorCommand(
            "set_locked",
            buildJsonObject {
                put("layerId", backgroundId)
                put("locked", true)
            },
        ),
    )
    session.execute(EditorCommands.addLayer("局部修饰"))
    // The new layer becomes active, so its id is kept for reselecting it later.
    val retouchId = requireNotNull(session.snapshot.value.activeLayerId)
    session.execute(
        EditorCommand(
            "add_adjustment",
            buildJsonObject {
                put("kind", "brightnessContrast")
                put("name", "明暗调整")
                put("brightness", 0)
                put("contrast", 0)
            },
        ),
    )
    session.addOrUpdateText(
        EditorTextSpec(
            content = "海岸日记",
            fontSize = 54f,
            colorHex = "#FFFFFF",
            x = 96f,
            y = 864f,
            layerName = "海岸日记 · 文字",
        ),
    )
    // At this point the active layer is taken to be the text layer just added, which is saved
    // hidden.
    session.execute(
        EditorCommand(
            "set_visible",
            buildJsonObject {
                put(
                    "layerId",
                    requireNotNull(session.snapshot.value.activeLayerId),
                )
                put("visible", false)
            },
        ),
    )
    // Makes the retouch layer the active layer in the saved project.
    session.execute(EditorCommands.selectLayer(retouchId))
    log("created practice photo with editable retouch, adjustment and Chinese text layers")

    val project = File(directory, "海岸练习.psd")
    session.savePsd(project, allowWarnings = true)

    // A flattened PNG is exported beside the PSD.
    val file = File(directory, "海岸练习.png")
    session.exportImage(file, EditorImageFormat.Png)
    log("saved project=${project.absolutePath}")
    // A strict open is tried first; only preflight warnings trigger the permissive retry, and
    // other exceptions propagate.
    try {
        session.open(project, allowWarnings = false)
    } catch (e: EditorPreflightException) {
        println("[editor-preview] own-sample preflight: ${e.warnings.joinToString(" | ")}")
        session.open(project, allowWarnings = true)
    }
    // Reopening resets the selection; select the retouch layer again by name
    // and mark the reopened PSD as the editable copy.
    session.snapshot.value.layers
        .firstOrNull { it.name == "局部修饰" }
        ?.let { session.execute(EditorCommands.selectLayer(it.id)) }
    // Sent without arguments, so the reopened project counts as having unsaved changes.
    session.execute(EditorCommand("mark_dirty"))
    log("reopened; editable copy ready ${session.snapshot.value.width}x${session.snapshot.value.height}")
    return project
}
