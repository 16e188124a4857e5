/*
 * Carries one score change: its type, source and reason, the signed deltaScore, and the balances
 * before and after it.
 */
package com.ixlatia.txgj.pc.core.network

data class UserScoreFlowBean(
    val id: Long = 0L,
    private val userId: Long = 0L,
    val changeType: Int = 0,
    val changeTypeName: String = "",
    val sourceType: Int = 0,
    private val sourceRecordId: Long = 0L,
    private val productId: Int? = null,
    val changeReason: String = "",
    val deltaScore: Int = 0,
    val balanceBefore: Int = 0,
    val balanceAfter: Int = 0,
    val createTime: String = ""
)
