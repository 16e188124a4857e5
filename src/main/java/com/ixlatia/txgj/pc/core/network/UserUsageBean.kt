/*
 * Keeps a user's score and VIP fields private and exposes clamped or interpreted views of score,
 * VIP flag and type.
 */
package com.ixlatia.txgj.pc.core.network

data class UserUsageBean(
    private val id: Long = 0L,
    private val userId: Long = 0L,
    private val score: Int = 0,
    private val ifVip: Int = 0,
    private val vipType: Int? = null,
    private val vipStart: String? = null,
    private val vipEnd: String? = null,
    private val createTime: String = "",
    private val updateTime: String? = null
) {
    val safeScore: Int
        get() = score.coerceAtLeast(0)

    val isVip: Boolean
        get() = ifVip == 1

    /**
     * A null or negative vipType reads as 0, e.g. -3 gives 0.
     */
    val safeVipType: Int
        get() = vipType?.coerceAtLeast(0) ?: 0
}
