/*
 * Holds one Sparkle update state: its status, bytes downloaded, a nullable total, and an error
 * message.
 */
package com.ixlatia.txgj.pc.foundation.platform

data class MacSparkleSnapshot(
    val status: MacSparkleStatus,
    val downloadedBytes: Long,
    val totalBytes: Long?,
    val errorMessage: String?,
)
