/*
 * Compose effects check, off the main thread, whether selected image files can be read for pixel
 * size and store a Boolean per file content version in a map owned by the session. Each wrapper
 * sends its files to its own map, and the shared effect inspects only versions with no stored
 * result.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.ixlatia.txgj.pc.foundation.image.FileContentVersion
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun GifMakerSourceReadabilityEffect(state: PresetImageFeatureSession, files: List<File>) {
    PresetSourceReadabilityEffect(files, state.gifMakerSourceReadability)
}

@Composable
internal fun ImageToPdfSourceReadabilityEffect(state: PresetImageFeatureSession, files: List<File>) {
    PresetSourceReadabilityEffect(files, state.imageToPdfSourceReadability)
}

@Composable
internal fun ImageWatermarkSourceReadabilityEffect(state: PresetImageFeatureSession, file: File?) {
    // A null file becomes an empty list, so the effect clears this map.
    PresetSourceReadabilityEffect(listOfNotNull(file), state.imageWatermarkSourceReadability)
}

@Composable
internal fun DualImageReferenceReadabilityEffect(state: PresetImageFeatureSession, file: File?) {
    PresetSourceReadabilityEffect(listOfNotNull(file), state.dualImageReferenceReadability)
}

@Composable
private fun PresetSourceReadabilityEffect(
    files: List<File>,
    results: MutableMap<FileContentVersion, Boolean>
) {
    // Versions are the effect keys, so a changed file restarts inspection.
    val versions = files.map { it.contentVersion }
    LaunchedEffect(versions, results) {
        // Only files whose content version has no cached result are inspected again
        val pendingFiles = files.zip(versions).filter { (_, version) ->
            !results.containsKey(version)
        }
        val inspections = withContext(Dispatchers.IO) {
            // A read that throws records false, and any successful read records true.
            pendingFiles.associate { (file, version) ->
                version to runCatching { file.readImagePixelSize() }.isSuccess
            }
        }
        val activeVersions = versions.toSet()
        // Stale versions are pruned after the IO step, so the map holds only the current
        // selection.
        results.keys.removeAll { it !in activeVersions }
        results.putAll(inspections)
    }
}
