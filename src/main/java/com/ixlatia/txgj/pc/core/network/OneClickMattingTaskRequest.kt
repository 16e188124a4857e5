package com.ixlatia.txgj.pc.core.network

/**
 * Only the image URL is required, and every background field may be null.
 */
internal data class OneClickMattingTaskRequest(
    val mainImageUrl: String,
    val backgroundType: String?,
    val color1: String?,
    val color2: String?,
    val gradientDirection: String?
)
