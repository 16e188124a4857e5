/*
 * Serializable record pairing a source file path with the text reason it failed.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingFailedFile(
    val sourceFile: String,
    val reason: String
)
