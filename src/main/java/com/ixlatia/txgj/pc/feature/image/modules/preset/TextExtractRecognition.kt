/*
 * Models text-extraction recognition as idle, loading or finished, each tagged with the file
 * content version involved.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.foundation.image.FileContentVersion

internal sealed interface TextExtractRecognition {
    val sourceKey: FileContentVersion?

    data object Idle : TextExtractRecognition {
        // Idle is the only state whose source key is null.
        override val sourceKey: FileContentVersion? = null
    }

    data class Loading(override val sourceKey: FileContentVersion) : TextExtractRecognition

    data class Result(
        override val sourceKey: FileContentVersion,
        val error: String?,
    ) : TextExtractRecognition
}
