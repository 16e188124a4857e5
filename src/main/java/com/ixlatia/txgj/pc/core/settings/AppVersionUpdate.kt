/*
 * Classifies a fetched VersionInfo against the running build and gives it a display name. The
 * checks run in order, so a version that is not newer reads as UpToDate even without a package.
 */
package com.ixlatia.txgj.pc.core.settings

import com.ixlatia.txgj.pc.core.network.AppUpdateMethod
import com.ixlatia.txgj.pc.core.network.VersionInfo

val VersionInfo.updateAvailability: AppVersionUpdateAvailability
    get() = when {
        versionCode <= SettingsService.currentVersionCode -> AppVersionUpdateAvailability.UpToDate
        updateMethod == AppUpdateMethod.Unsupported -> AppVersionUpdateAvailability.UnsupportedMethod
        downloadUrl.isBlank() -> AppVersionUpdateAvailability.NewVersionWithoutPackage
        else -> AppVersionUpdateAvailability.Downloadable
    }

/**
 * Falls back to a fixed label when versionName is blank.
 */
val VersionInfo.updateDisplayName: String
    get() = versionName.ifBlank { "新版本" }
