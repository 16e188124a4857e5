/*
 * Carries an image URL with optional background type, colors and gradient direction.
 */
package com.ixlatia.txgj.pc.core.network

data class OneClickMattingTaskRequest(
    val fileUrl: String,
    val backgroundType: String?,
    val color1: String?,
    val color2: String?,
    val gradientDirection: String?
)
