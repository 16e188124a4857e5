package com.ixlatia.txgj.pc.core.network

interface AppMetadataGateway {
    suspend fun sendFeedback(content: String): AppResult<Unit>
    /**
     * Success may carry null, so callers must handle an absent VersionInfo.
     */
    suspend fun checkAppVersion(
        currentVersionCode: Int,
        currentVersionName: String,
        platform: String
    ): AppResult<VersionInfo?>
}
