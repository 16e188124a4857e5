package com.ixlatia.txgj.pc.foundation.platform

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
