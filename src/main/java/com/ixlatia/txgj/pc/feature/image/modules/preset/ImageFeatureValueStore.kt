/*
 * Stores values in a Compose snapshot state map, so reads during composition track changes. Every
 * string key is wrapped in ImageFeatureFieldKey, so a blank key throws.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.mutableStateMapOf

class ImageFeatureValueStore<T>() {
    private val values = mutableStateMapOf<ImageFeatureFieldKey, T>()

    operator fun get(key: String): T? = values[ImageFeatureFieldKey(key)]

    operator fun set(key: String, value: T) {
        values[ImageFeatureFieldKey(key)] = value
    }

    /**
     * Throws NoSuchElementException when the key is absent, unlike get.
     */
    fun getValue(key: String): T = values.getValue(ImageFeatureFieldKey(key))

    fun containsKey(key: String): Boolean = values.containsKey(ImageFeatureFieldKey(key))

    fun remove(key: String): T? = values.remove(ImageFeatureFieldKey(key))

    fun removeWhere(predicate: (ImageFeatureFieldKey) -> Boolean) {
        values.keys.removeAll(predicate)
    }
}
