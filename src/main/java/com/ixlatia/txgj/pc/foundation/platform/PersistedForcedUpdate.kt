package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.core.network.AppUpdateMethod
import com.ixlatia.txgj.pc.core.network.VersionInfo
import kotlinx.serialization.Serializable

/**
 * 持久化的强更版本信息。
 */
@Serializable
internal data class PersistedForcedUpdate(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val updateDescription: String,
    val updateMethod: String,
    val supportedStores: List<String>,
    val fileSize: String?,
    val releaseDate: String?,
)

/**
 * Null for a stored entry without a positive version code. Only forced updates are stored, so the
 * result is always a forced update.
 */
internal fun PersistedForcedUpdate.toDomainOrNull(): VersionInfo? {
    if (versionCode <= 0) return null
    return VersionInfo(
        versionCode = versionCode,
        versionName = versionName,
        downloadUrl = downloadUrl,
        updateDescription = updateDescription,
        isForceUpdate = true,
        updateMethod = AppUpdateMethod.fromApiValue(updateMethod),
        supportedStores = supportedStores,
        fileSize = fileSize,
        releaseDate = releaseDate,
    )
}

/** The update method is stored as its API value, which fromApiValue reads back. */
internal fun VersionInfo.toPersisted(): PersistedForcedUpdate = PersistedForcedUpdate(
    versionCode = versionCode,
    versionName = versionName,
    downloadUrl = downloadUrl,
    updateDescription = updateDescription,
    updateMethod = when (updateMethod) {
        AppUpdateMethod.AutoSelect -> "AUTO_SELECT"
        AppUpdateMethod.InApp -> "IN_APP"
        AppUpdateMethod.Browser -> "BROWSER"
        AppUpdateMethod.AppStore -> "APP_STORE"
        AppUpdateMethod.Unsupported -> "UNSUPPORTED"
    },
    supportedStores = supportedStores,
    fileSize = fileSize,
    releaseDate = releaseDate,
)
