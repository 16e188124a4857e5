package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.SessionService

private suspend fun logoutSession(
    sessionService: SessionService,
    scoreService: ScoreService
) {
    // Passes clearWallet to logout as a callback rather than calling it here.
    sessionService.logout(scoreService::clearWallet)
}
