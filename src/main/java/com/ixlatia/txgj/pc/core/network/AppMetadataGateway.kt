/*
 * Suspending calls that submit feedback text and fetch VersionInfo from the current version code,
 * name and platform.
 */
package com.ixlatia.txgj.pc.core.network

interface AppMetadataGateway {
    suspend fun sendFeedback(content: String): AppResult<Unit>
    suspend fun checkAppVersion(
        currentVersionCode: Int,
        currentVersionName: String,
        platform: String
    ): AppResult<VersionInfo>
}
