/*
 * Converts a network score-flow bean into the display model, discarding entries without a positive
 * id and trimming text fields.
 */
package com.ixlatia.txgj.pc.core.score

import com.ixlatia.txgj.pc.core.network.UserScoreFlowBean

internal fun UserScoreFlowBean.toScoreFlowItemOrNull(): ScoreFlowItem? {
    // An id of 0 or below yields null; balances below zero are clamped to 0.
    if (id <= 0) return null
    return ScoreFlowItem(
        id = id,
        changeType = changeType,
        changeTypeName = changeTypeName.trim(),
        sourceType = sourceType,
        changeReason = changeReason.trim(),
        deltaScore = deltaScore,
        balanceBefore = balanceBefore.coerceAtLeast(0),
        balanceAfter = balanceAfter.coerceAtLeast(0),
        createTime = createTime.trim(),
    )
}
