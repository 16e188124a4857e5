package com.ixlatia.txgj.pc.feature.image.workbench

import kotlinx.serialization.Serializable

// 待交付清单
@Serializable
internal data class PendingDeliveryManifest(
    val version: Int = 1,
    val ownerUserId: Long,
    val productId: Int,
    val featureCode: String,
    val clientRecordId: String,
    val sourceFiles: List<String>,
    val savedFiles: List<String>,
    val processedFiles: List<PendingProcessedFile>,
    val failedFiles: List<PendingFailedFile>,
    val recordId: Long? = null,
    val sourceCount: Int,
    val durationMillis: Long,
    val outputDirectory: String? = null,
    val outputNamePrefix: String,
    val outputNameSuffix: String
)
