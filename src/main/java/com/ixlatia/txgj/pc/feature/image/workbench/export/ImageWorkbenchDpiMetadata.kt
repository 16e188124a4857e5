/*
 * Stamps DPI metadata onto encoded JPEG or PNG bytes, using either an explicit target or the DPI
 * embedded in a source file. inheritDpi feeds an output file through this and rewrites the file
 * only when changed bytes come back.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.withImageDpiMetadata
import com.ixlatia.txgj.pc.feature.image.workbench.components.readEmbeddedDpiValues
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension

fun ByteArray.withWorkbenchDpiMetadata(
    extension: String,
    source: File?,
    targetDpi: Int? = null,
): ByteArray {
    val normalized = extension.lowercase()
    if (normalized !in setOf("jpg", "jpeg", "png")) return this
    // A positive targetDpi sets both axes, so 300 gives (300.0, 300.0). Otherwise the source's
    // values are used, and with no source or no values the bytes are returned as is.
    val values = if (targetDpi != null && targetDpi > 0) {
        targetDpi.toDouble().let { it to it }
    } else {
        source?.readEmbeddedDpiValues() ?: return this
    }
    val dpiX = values.first ?: values.second ?: return this
    val dpiY = values.second ?: dpiX
    return withImageDpiMetadata(extension, dpiX, dpiY)
}

/**
 * An output that already carries a DPI of its own keeps it; only one without takes the source's.
 */
internal fun inheritDpi(source: Path, output: Path) {
    if (output.toFile().readEmbeddedDpiValues() != null) return
    val bytes = Files.readAllBytes(output)
    val updated = bytes.withWorkbenchDpiMetadata(output.extension, source.toFile())
    if (updated !== bytes) Files.write(output, updated)
}
