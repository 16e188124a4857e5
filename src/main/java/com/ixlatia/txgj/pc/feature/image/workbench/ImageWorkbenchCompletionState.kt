package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

/**
 * 处理完成终态。
 */
data class ImageWorkbenchCompletionState(
    val result: ImageWorkbenchProcessResult,
    val workingDirectory: File?,
    val sourceCount: Int,
    val localBillingClientRecordId: String? = null,
    val localBillingOwnerUserId: Long? = null,
    val outputDirectory: File? = null,
    val durationMillis: Long = 0L,
    val savedToLocal: Boolean = false,
)
