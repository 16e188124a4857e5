package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.ui.components.AppSessionRestoringState
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

// Score details panel: a page header, then a scrollable column that shows a
// restoring state, a login panel, or the score flow depending on the session.
@Composable
private fun AccountScoreDetailsPanel(
    session: SessionState,
    loginService: LoginService,
    scoreService: ScoreService,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    val layout = tokens.layout
    // This scope is cancelled when the panel leaves composition, ending any login work launched
    // through it.
    val scope = rememberCoroutineScope()
    val contentScrollState = rememberScrollState()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AccountAssetsPageHeader(title = MineMarketingTab.ScoreFlow.label, onBack = onBack)
        Spacer(modifier = Modifier.height(layout.featureCardHorizontalPadding))
        // weight(1f) gives this column the height left after the header, so only the content
        // scrolls and the header stays put.
        Column(
            modifier = Modifier.fillMaxWidth()
                .weight(1f)
                .verticalScroll(contentScrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Restoring is checked before login, so the login panel never flashes while a saved
            // session is still loading and isLoggedIn is not yet true.
            when {
                session.isRestoring -> AppSessionRestoringState(modifier = Modifier.fillMaxWidth())
                !session.isLoggedIn -> InlineLoginPanel(
                    loginService = loginService,
                    scope = scope,
                    modifier = Modifier.fillMaxWidth(),
                )

                else -> ScoreFlowTab(
                    session = session,
                    scoreService = scoreService,
                )
            }
        }
    }
}
