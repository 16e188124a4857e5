package com.ixlatia.txgj.image

object GifMakerParameters {
    fun playbackFrameCount(sourceCount: Int, playback: String): Int {
        // Negative counts become 0 and at most 60 are used; 5 ping-pong frames give 8.
        val safeSourceCount = sourceCount.coerceIn(0, 60)
        // Ping-pong plays forward then backward without repeating the first and last frames.
        val loopedCount = if (playback == "ping_pong" && safeSourceCount >= 3) {
            (safeSourceCount * 2) - 2
        } else {
            safeSourceCount
        }
        return loopedCount.coerceAtMost(120)
    }
}
