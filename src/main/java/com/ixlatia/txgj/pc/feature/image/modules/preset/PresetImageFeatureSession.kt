/*
 * Holds the editable values behind one preset image feature: three string stores and one float
 * store, plus snapshot maps keyed by FileContentVersion and a recognition state that starts Idle.
 * The constructor walks every item of every section once and writes each control's default into
 * the store that matches its kind. The ImageFeatureValueSession overrides read and write those
 * stores by key. Passing null to an update removes the key instead of storing a null.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureValueSession
import com.ixlatia.txgj.pc.foundation.image.FileContentVersion

internal class PresetImageFeatureSession(
    spec: PresetImageFeatureSpec,
) : ImageFeatureValueSession {
    val selectedValues: ImageFeatureValueStore<String> = ImageFeatureValueStore()
    val sliderValues: ImageFeatureValueStore<Float> = ImageFeatureValueStore()
    val textValues: ImageFeatureValueStore<String> = ImageFeatureValueStore()
    val transientValues: ImageFeatureValueStore<String> = ImageFeatureValueStore()
    /**
     * Kotlin runs property initializers in declaration order, so these two must stay below the
     * stores they receive, or they would be handed an uninitialized store.
     */
    val changeFilenameSettings = ChangeFilenameSettings(textValues)
    val compressionSettings = CompressionSettingsSession(sliderValues)
    internal val textExtractCache: SnapshotStateMap<FileContentVersion, String> = mutableStateMapOf()
    internal val gifMakerSourceReadability: SnapshotStateMap<FileContentVersion, Boolean> = mutableStateMapOf()
    internal val imageToPdfSourceReadability: SnapshotStateMap<FileContentVersion, Boolean> = mutableStateMapOf()
    internal val imageWatermarkSourceReadability: SnapshotStateMap<FileContentVersion, Boolean> = mutableStateMapOf()
    internal val dualImageReferenceReadability: SnapshotStateMap<FileContentVersion, Boolean> = mutableStateMapOf()
    /**
     * Backed by mutableStateOf, so Compose readers recompose when the recognition state is
     * replaced.
     */
    internal var textExtractRecognition by mutableStateOf<TextExtractRecognition>(TextExtractRecognition.Idle)

    /**
     * Runs after all property initializers, so the stores already exist here.
     */
    init {
        spec.sections.flatMap { it.items }.forEach { item ->
            when (item) {
                is PresetToolbarItem.Options -> selectedValues.set(item.id, item.defaultId)
                is PresetToolbarItem.Slider -> sliderValues.set(item.id, item.defaultValue)
                is PresetToolbarItem.NumberField -> textValues.set(item.id, item.defaultValue)
                is PresetToolbarItem.TextField -> textValues.set(item.id, item.defaultValue)
                is PresetToolbarItem.ColorPicker -> textValues.set(item.id, item.defaultValue)
                is PresetToolbarItem.ReferenceImage -> textValues.set(item.id, "")
                is PresetToolbarItem.InfoRows,
                is PresetToolbarItem.ResultPanel,
                -> Unit
            }
        }
    }

    override fun selectedValue(key: String): String? = selectedValues[key]

    override fun textValue(key: String): String? = textValues[key]

    override fun transientValue(key: String): String? = transientValues[key]

    /**
     * A null value clears the key rather than keeping the old value or the default.
     */
    override fun updateSelectedValue(key: String, value: String?) {
        if (value == null) selectedValues.remove(key) else selectedValues.set(key, value)
    }

    override fun updateTextValue(key: String, value: String?) {
        if (value == null) textValues.remove(key) else textValues.set(key, value)
    }

    override fun removeTransientValue(key: String) {
        transientValues.remove(key)
    }
}
