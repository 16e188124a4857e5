/*
 * Counts the pages of PDF source files off the main thread and exposes the result as Compose
 * state. The composable keys its remembered state and its effect on each file's contentVersion, so
 * a change shows null counts with loading set, then publishes all counts at once. The absolute
 * paths of password-protected files are published alongside the counts. inspectPdfPages turns each
 * load outcome into a nullable count and an encrypted flag.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.foundation.image.hasExtension

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException

@Composable
internal fun rememberPdfToImagePageCounts(
    files: List<File>,
): PdfToImagePageCountState {
    val fileVersions = files.map { file -> file.contentVersion }
    val state = remember(fileVersions) {
        mutableStateOf(PdfToImagePageCountState(List(files.size) { null }, loading = files.isNotEmpty()))
    }
    LaunchedEffect(fileVersions) {
        // Resetting here makes a restarted effect show loading again before its new results
        // arrive.
        state.value = PdfToImagePageCountState(List(files.size) { null }, loading = files.isNotEmpty())
        val inspections = withContext(Dispatchers.IO) {
            // Files are inspected one after another, so each inspection's index matches its file's
            // index in files.
            files.map { inspectPdfPages(it) }
        }
        state.value = PdfToImagePageCountState(
            counts = inspections.map { it.pageCount },
            encryptedPaths = files
                .mapIndexedNotNull { index, file -> file.absolutePath.takeIf { inspections[index].encrypted } }
                .toSet(),
            loading = false,
        )
    }
    return state.value
}

/**
 * Joins each file's contentVersion with a bar, so two files with versions a and b give a|b.
 */
fun List<File>.pdfToImageSourceFingerprint(): String =
    joinToString(separator = "|") { file -> file.contentVersion.toString() }

internal fun ImageWorkbenchContext.pdfToImageSourceFiles(): List<File> =
    availableSourceFiles.filter { it.hasExtension("pdf") }

private fun inspectPdfPages(file: File): PdfPageInspection {
    return try {
        // A document with zero pages gets a null count, the same as a failed load, and use closes
        // the document after counting.
        Loader.loadPDF(file).use { document ->
            PdfPageInspection(pageCount = document.numberOfPages.takeIf { it > 0 })
        }
    } catch (_: InvalidPasswordException) {
        // This catch comes before the general one so password protection is reported apart from
        // other load failures.
        PdfPageInspection(pageCount = null, encrypted = true)
    } catch (_: Exception) {
        PdfPageInspection(pageCount = null)
    }
}
