/*
 * Pairs an update phase with the downloaded byte count and an optional total.
 */
package com.ixlatia.txgj.pc.core.settings

data class AppUpdateProgress(
    val phase: AppUpdatePhase,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
)
