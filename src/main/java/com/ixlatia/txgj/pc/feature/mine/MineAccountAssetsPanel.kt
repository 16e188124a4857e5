package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionState

// Secondary screen that shows either the score details or the account assets view,
// depending on the requested tab.
@Composable
fun AccountAssetsSecondaryScreen(
    session: SessionState,
    wallet: WalletState,
    loginService: LoginService,
    scoreService: ScoreService,
    paymentOrderService: PaymentOrderService,
    initialTab: MineMarketingTab,
    onBack: () -> Unit,
    onOpenCustomerService: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier, contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxSize, so the panel fills the height but stops at
        // mineContentMaxWidth. On wide windows the TopCenter box keeps that column centred.
        val contentModifier = Modifier
            .widthIn(max = mineContentMaxWidth)
            .fillMaxSize()
        // Only ScoreFlow opens the score details panel, which never receives the wallet, payment
        // service or customer-service callback. Every other tab opens the assets panel.
        if (initialTab == MineMarketingTab.ScoreFlow) {
            AccountScoreDetailsPanel(
                session = session,
                loginService = loginService,
                scoreService = scoreService,
                onBack = onBack,
                modifier = contentModifier,
            )
        } else {
            // initialTab is passed on so the panel starts on the requested tab.
            AccountAssetsPanel(
                session = session,
                wallet = wallet,
                loginService = loginService,
                scoreService = scoreService,
                paymentOrderService = paymentOrderService,
                onBack = onBack,
                onOpenCustomerService = onOpenCustomerService,
                initialTab = initialTab,
                modifier = contentModifier,
            )
        }
    }
}
