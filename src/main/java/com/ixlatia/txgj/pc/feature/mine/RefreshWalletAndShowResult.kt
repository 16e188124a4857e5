/*
 * Refreshes the wallet and says payment succeeded: a success message if the refresh worked, a
 * warning if it failed.
 */
package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType

internal suspend fun refreshWalletAndShowResult(
    scoreService: ScoreService,
    messageHostState: AppMessageHostState,
) {
    // Only the result's type is checked; its payload is not used.
    when (scoreService.refreshWallet()) {
        is AppResult.Success -> {
            messageHostState.showMessage("支付成功，会员与积分已同步", AppMessageType.Success)
        }
        is AppResult.Error -> {
            messageHostState.showMessage("支付成功，权益同步失败，请稍后刷新", AppMessageType.Warning)
        }
    }
}
