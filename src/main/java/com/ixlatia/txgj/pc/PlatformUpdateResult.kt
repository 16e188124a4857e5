package com.ixlatia.txgj.pc

/**
 * Outcome of an update run; every result carries the message shown to the user.
 */
sealed interface PlatformUpdateResult {
    val message: String

    data class DownloadReady(override val message: String) : PlatformUpdateResult
    data class DownloadFailed(override val message: String) : PlatformUpdateResult
    data class LaunchFailed(override val message: String) : PlatformUpdateResult
    data class ExternalPageOpened(override val message: String) : PlatformUpdateResult
}
