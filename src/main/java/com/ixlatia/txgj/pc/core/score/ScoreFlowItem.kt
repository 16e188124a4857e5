/*
 * Display model for one score ledger entry; the raw codes and texts stay private and are exposed
 * only through derived labels that have fallbacks.
 */
package com.ixlatia.txgj.pc.core.score

data class ScoreFlowItem(
    val id: Long,
    private val changeType: Int,
    private val changeTypeName: String,
    private val sourceType: Int,
    private val changeReason: String,
    private val deltaScore: Int,
    val balanceBefore: Int,
    val balanceAfter: Int,
    val createTime: String,
) {
    /**
     * A blank server-provided name falls back to a fixed label for each known code, and unknown
     * codes get a generic label.
     */
    val changeTypeText: String
        get() = changeTypeName.ifBlank {
            when (changeType) {
                1 -> "消费"
                2 -> "奖励"
                3 -> "退还"
                4 -> "订单到账"
                5 -> "VIP补齐"
                9 -> "人工调整"
                else -> "积分变动"
            }
        }

    val displayTitle: String
        get() = changeReason.ifBlank { changeTypeText }

    /**
     * Drops labels equal to the title, so with a blank reason the title is the type text and only
     * the source label remains.
     */
    val displaySubtitle: String
        get() = listOf(changeTypeText, sourceTypeText)
            .filter { it.isNotBlank() && it != displayTitle }
            .distinct()
            .joinToString(" · ")

    val sourceTypeText: String
        get() = when (sourceType) {
            1 -> "本地功能"
            2 -> "AI任务"
            3 -> "广告奖励"
            4 -> "积分订单"
            5 -> "VIP订单"
            9 -> "后台调整"
            else -> "其他来源"
        }

    /**
     * Only positive deltas get an explicit plus sign: 5 becomes +5, -3 stays -3, and 0 stays 0.
     */
    val deltaScoreText: String
        get() = if (deltaScore > 0) "+$deltaScore" else deltaScore.toString()
}
