/*
 * Renders the score-history tab from a pager state built on the score service. It reads that
 * state's items, last-page flag, loading flag and error text, and picks one of three layouts: a
 * full-height spinner, a message with an optional retry, or the row list with a footer. The pager
 * state owns the data and flags. This code only reads them and triggers loads through
 * updateLoginState and loadPage. Login changes reach the pager from a launched effect after
 * composition, not during it.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder

@Composable
fun ScoreFlowTab(
    session: SessionState,
    scoreService: ScoreService,
) {
    val tokens = txgjPcTokens()
    // The items, flags and error below are read from this one holder, so every branch reflects the
    // same state for a given composition.
    val pagerState = rememberScoreFlowPagerState(scoreService)
    val items = pagerState.items
    val isLastPage = pagerState.isLastPage
    val loading = pagerState.loading
    val errorMessage = pagerState.errorMessage

    // The effect restarts when either key changes, so a new token with an unchanged login flag
    // still calls updateLoginState again.
    LaunchedEffect(session.token, session.isLoggedIn) {
        pagerState.updateLoginState(session.isLoggedIn)
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // The full spinner needs both conditions. Once rows exist, a later load shows the smaller
        // footer spinner and leaves the list in place.
        if (loading && items.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 220.dp)
                    .semantics {
                        // The polite live region lets screen readers announce the loading text
                        // without interrupting current speech.
                        contentDescription = "正在加载积分明细"
                        liveRegion = LiveRegionMode.Polite
                    },
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp))
            }
        } else if (items.isEmpty()) {
            // With no rows, the error text decides the state: without an error this is a plain
            // empty state with no retry, and with one the retry reloads with refresh = true.
            ScoreFlowStateMessage(
                title = if (errorMessage == null) "暂无积分明细" else "积分明细加载失败",
                subtitle = errorMessage ?: "消费、奖励和充值到账记录会显示在这里。",
                onRetry = if (errorMessage == null) null else { { pagerState.loadPage(refresh = true) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp),
            )
        } else {
            // The list and its footer share one bordered surface, so the footer messages sit
            // inside the same card as the rows.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface,
                border = txgjPcWeakBorder(),
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // A divider is drawn only before rows after the first, so n rows get n − 1
                    // dividers; for example, 3 rows give 2 dividers.
                    items.forEachIndexed { index, item ->
                        if (index > 0) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = tokens.layout.featureCardHorizontalPadding),
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
                            )
                        }
                        // Each item is drawn by ScoreFlowRow in list order, with no key, so rows
                        // follow the order of items.
                        ScoreFlowRow(item)
                    }
                    // At most one footer shows, checked in this order: error, then loading, then
                    // the load-more button. This retry passes refresh = false, unlike the
                    // empty-state retry.
                    if (errorMessage != null) {
                        // This footer keeps the loaded rows visible and shows the error text as
                        // its subtitle.
                        ScoreFlowStateMessage(
                            title = "更多积分明细加载失败",
                            subtitle = errorMessage,
                            onRetry = { pagerState.loadPage(refresh = false) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else if (loading) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .semantics {
                                    // This has its own description, so a screen reader can tell a
                                    // load-more spinner from the first-page one.
                                    contentDescription = "正在加载更多积分明细"
                                    liveRegion = LiveRegionMode.Polite
                                }
                                .padding(vertical = tokens.layout.featureCardVerticalPadding),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                        }
                    } else if (!isLastPage) {
                        TextButton(
                            onClick = { pagerState.loadPage(refresh = false) },
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        ) {
                            Text("加载更多积分明细")
                        }
                    }
                }
            }
        }
    }
}
