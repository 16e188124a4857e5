/*
 * Tracks the output filename for image files in two tiers. A unified name lives in the injected
 * value store under "filenameCustomName". Per-file overrides live in a Compose state map keyed by
 * absolute path. Lookups try the override first, then a non-blank unified name, then the file's
 * own base name. retainFiles prunes overrides whose paths are no longer listed.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.mutableStateMapOf
import com.ixlatia.txgj.image.normalizeImageFileNameSubject
import java.io.File

internal class ChangeFilenameSettings(
    private val defaultValues: ImageFeatureValueStore<String>,
) {
    val unifiedName: String
        get() = defaultValues.get("filenameCustomName") ?: ""

    // Per-file names keyed by absolute path; they take precedence over the unified name.
    private val individualNames = mutableStateMapOf<String, String>()

    /**
     * A null file gives false, and an override set to an empty string still counts as an override.
     */
    fun hasOverride(file: File?): Boolean = file?.absolutePath?.let { it in individualNames } == true

    /**
     * A blank override is returned as is, but a blank unified name is skipped, so this returns
     * null.
     */
    fun requestedNameFor(file: File?): String? {
        file?.absolutePath?.let { path ->
            individualNames[path]?.let { return it }
        }
        return unifiedName.takeIf { it.isNotBlank() }
    }

    fun nameFor(file: File?): String = requestedNameFor(file) ?: file?.nameWithoutExtension.orEmpty()

    /**
     * If normalization yields null, this falls back to the file's base name.
     */
    fun outputSubjectFor(file: File?): String {
        requestedNameFor(file)
            ?.let { normalizeImageFileNameSubject(it) }
            ?.let { return it }
        return file?.nameWithoutExtension.orEmpty()
    }

    fun updateName(
        file: File?,
        individual: Boolean,
        name: String,
    ) {
        // Names are capped at 80 characters, so a 100-character entry keeps its first 80.
        val value = name.take(80)
        if (individual) {
            file?.absolutePath?.let { individualNames[it] = value }
        } else {
            defaultValues.set("filenameCustomName", value)
        }
    }

    fun useUnifiedName(file: File?) {
        file?.absolutePath?.let { individualNames.remove(it) }
    }

    fun hasNamingChanges(files: List<File>): Boolean =
        unifiedName.isNotBlank() || files.any { hasOverride(it) }

    // Drops per-file names for files that are no longer in the list.
    fun retainFiles(files: List<File>) {
        val validPaths = files.mapTo(mutableSetOf()) { it.absolutePath }
        individualNames.keys.removeAll { it !in validPaths }
    }
}
