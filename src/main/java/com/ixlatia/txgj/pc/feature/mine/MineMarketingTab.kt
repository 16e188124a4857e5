/*
 * Each tab of the marketing area carries a fixed Chinese label.
 */
package com.ixlatia.txgj.pc.feature.mine

enum class MineMarketingTab(val label: String) {
    MemberPurchase("会员"),
    ScorePurchase("购买积分"),
    ScoreFlow("积分明细"),
}
