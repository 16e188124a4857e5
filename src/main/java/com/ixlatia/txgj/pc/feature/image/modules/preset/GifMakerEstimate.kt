/*
 * Holds the size, frame count, per-frame delay, byte estimate and optional warning for a GIF, and
 * formats the total play time as text.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

data class GifMakerEstimate(
    val width: Int,
    val height: Int,
    val frameCount: Int,
    val frameDurationMillis: Int,
    val estimatedBytes: Long,
    val warning: String?,
) {
    val durationText: String
        get() {
            val durationMillis = frameCount.toLong() * frameDurationMillis
            return if (durationMillis < 1_000) {
                "${durationMillis}ms"
            } else {
                "${durationMillis / 1_000}.${durationMillis % 1_000 / 100}s"
            }
        }
}
