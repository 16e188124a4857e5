package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * 画质修复请求 DTO
 */
@Serializable
data class QualityRestoreRequestDto(
    private val mainImageUrl: String,
    private val scale: String
)
