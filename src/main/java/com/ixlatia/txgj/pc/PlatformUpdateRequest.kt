/*
 * Carries the version info, download URL and delivery route for one platform update.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.core.network.VersionInfo

data class PlatformUpdateRequest(
    val versionInfo: VersionInfo,
    val downloadUrl: String,
    val route: PlatformUpdateRoute
)
