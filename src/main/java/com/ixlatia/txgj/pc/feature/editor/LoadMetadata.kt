/*
 * Loads the metadata file into properties when it is a regular file, else changes nothing.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File
import java.util.Properties

internal suspend fun loadMetadata(
    metadata: File,
    properties: Properties,
) {
    if (metadata.isFile) {
        metadata.inputStream().use { properties.load(it) }
    }
}
