/*
 * Describes an available release: version, download link, notes, whether it is forced, update
 * method, stores, and optional size and date.
 */
package com.ixlatia.txgj.pc.core.network

data class VersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val updateDescription: String = "",
    val isForceUpdate: Boolean = false,
    val updateMethod: AppUpdateMethod = AppUpdateMethod.AutoSelect,
    val supportedStores: List<String> = emptyList(),
    val fileSize: String? = null,
    val releaseDate: String? = null
)
