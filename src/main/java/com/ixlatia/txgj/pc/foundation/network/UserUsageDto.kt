/*
 * Carries one user's score and VIP record as a serializable data class.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any of these keys still decodes instead of
 * failing.
 */
@Serializable
data class UserUsageDto(
    val id: Long = 0,
    val userId: Long = 0,
    val score: Int = 0,
    val ifVip: Int = 0,
    val vipType: Int? = null,
    val vipStart: String? = null,
    val vipEnd: String? = null,
    val createTime: String = "",
    val updateTime: String? = null,
)
