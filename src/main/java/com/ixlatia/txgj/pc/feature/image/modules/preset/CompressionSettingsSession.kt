/*
 * Resolves compression settings for each image. Shared defaults live in the feature's value store,
 * and a single file can override quality or size ratio, keyed by its absolute path. A read merges
 * an override over the defaults one field at a time, and every value read or written passes
 * through validCompressionPercent.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.mutableStateMapOf
import java.io.File

internal class CompressionSettingsSession(
    private val defaultValues: ImageFeatureValueStore<Float>
) {
    /**
     * A Compose state map, so composables that read settings recompose when an override changes.
     */
    private val fileOverrides = mutableStateMapOf<String, CompressionSettingsOverride>()

    fun settingsFor(file: File?): CompressionSettings {
        val override = file?.absolutePath?.let { path -> fileOverrides[path] }
        val quality = override?.qualityPercent ?: defaultValues.get("compressionQuality")
        val sizeRatio = override?.sizeRatioPercent ?: defaultValues.get("sizeCompressionRatio")
        return CompressionSettings(
            qualityPercent = quality.validCompressionPercent(80f),
            sizeRatioPercent = sizeRatio.validCompressionPercent(100f)
        )
    }

    fun hasOverride(file: File?): Boolean = file?.absolutePath?.let(fileOverrides::containsKey) == true

    fun useUnifiedSettings(file: File?) {
        file?.absolutePath?.let(fileOverrides::remove)
    }

    /**
     * With individual set and a null file, nothing is stored. Otherwise the value goes into that
     * file's override, keeping any size ratio already there, or into the shared default.
     */
    fun updateQuality(file: File?, individual: Boolean, value: Float) {
        val normalized = value.validCompressionPercent(80f)
        if (individual) {
            val path = file?.absolutePath ?: return
            val current = fileOverrides[path] ?: CompressionSettingsOverride()
            fileOverrides[path] = current.copy(qualityPercent = normalized)
        } else {
            defaultValues.set("compressionQuality", normalized)
        }
    }

    fun updateSizeRatio(file: File?, individual: Boolean, value: Float) {
        val normalized = value.validCompressionPercent(100f)
        if (individual) {
            val path = file?.absolutePath ?: return
            val current = fileOverrides[path] ?: CompressionSettingsOverride()
            fileOverrides[path] = current.copy(sizeRatioPercent = normalized)
        } else {
            defaultValues.set("sizeCompressionRatio", normalized)
        }
    }

    /**
     * Drops the overrides whose paths are absent from the given set.
     */
    fun retainFiles(paths: Set<String>) {
        fileOverrides.keys.removeAll { it !in paths }
    }
}

/**
 * A null or non-finite input becomes the fallback, and the result is then clamped into
 * compressionPercentRange; for example, NaN for quality becomes 80 before clamping.
 */
private fun Float?.validCompressionPercent(fallback: Float): Float =
    (this?.takeIf { it.isFinite() } ?: fallback).coerceIn(compressionPercentRange)
