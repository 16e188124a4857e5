/*
 * Holds a wallet snapshot of score, VIP flag and VIP type, defaulting to zero and false.
 */
package com.ixlatia.txgj.pc.core.score

data class WalletState(
    val score: Int = 0,
    val isVip: Boolean = false,
    val vipType: Int = 0
)
