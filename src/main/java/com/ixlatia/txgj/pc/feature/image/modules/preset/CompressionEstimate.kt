/*
 * Formats a compression result as an estimated size text and a change text. Pending and
 * Unavailable are fixed placeholder results.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize
import kotlin.math.abs
import kotlin.math.roundToInt

internal data class CompressionEstimate(
    val estimatedText: String,
    val changeText: String
) {
    companion object {
        val Pending = CompressionEstimate(estimatedText = "计算中…", changeText = "—")
        val Unavailable = CompressionEstimate(estimatedText = "—", changeText = "—")

        /**
         * A non-positive original returns Unavailable, which avoids dividing by zero. Example:
         * original 1000 and output 750 give a delta of -250, which is 25%, so the change text is
         * "↓ 25%". Equal sizes produce the no-change text.
         */
        fun from(originalBytes: Long, outputBytes: Long): CompressionEstimate {
            if (originalBytes <= 0L) return Unavailable
            val delta = outputBytes - originalBytes
            val percentage = abs(delta).toDouble() / originalBytes.toDouble() * 100.0
            return CompressionEstimate(
                estimatedText = outputBytes.formatReadableFileSize(),
                changeText = when {
                    delta < 0L -> "↓ ${percentage.roundToInt()}%"
                    delta > 0L -> "↑ ${percentage.roundToInt()}%"
                    else -> "无变化"
                }
            )
        }
    }
}
