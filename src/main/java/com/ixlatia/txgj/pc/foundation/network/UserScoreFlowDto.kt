/*
 * Serializable record of one score change for a user, holding the delta, balances before and
 * after, and its source and reason.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each JSON key as optional; only
 * productId can be null.
 */
@Serializable
data class UserScoreFlowDto(
    val id: Long = 0,
    val userId: Long = 0,
    val changeType: Int = 0,
    val changeTypeName: String = "",
    val sourceType: Int = 0,
    val sourceRecordId: Long = 0,
    val productId: Int? = null,
    val changeReason: String = "",
    val deltaScore: Int = 0,
    val balanceBefore: Int = 0,
    val balanceAfter: Int = 0,
    val createTime: String = ""
)
