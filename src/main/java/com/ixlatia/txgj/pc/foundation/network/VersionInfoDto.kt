/*
 * Carries a version's number, name, download link and update details as a kotlinx.serialization
 * data class.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that omits a key still decodes.
 */
@Serializable
data class VersionInfoDto(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val updateDescription: String = "",
    val isForceUpdate: Boolean = false,
    val updateMethod: String? = null,
    val supportedStores: List<String>? = null,
    val fileSize: String? = null,
    val releaseDate: String? = null,
)
