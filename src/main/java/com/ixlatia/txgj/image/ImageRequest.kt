/*
 * Bundles a feature id with its source files, output directory and string parameters.
 */
package com.ixlatia.txgj.image

import java.nio.file.Path

data class ImageRequest(
    val featureId: String,
    val sourceFiles: List<Path>,
    val outputDirectory: Path,
    val parameters: Map<String, String>,
)
