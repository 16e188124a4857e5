package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.theme.TxgjPcLayoutTokens
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers of the account assets panel: the purchase tab switch button and its label,
// the price selection and purchase handlers, the page heading semantics and the
// back button content.

private fun toggleSelectedPurchaseTab(
    selectedPurchaseTab: MutableState<MineMarketingTab>,
    showingMemberPurchase: Boolean,
) {
    // The next tab comes from the flag passed in, not from the state's current value. With the
    // flag true it always goes to the score tab.
    selectedPurchaseTab.value =
        if (showingMemberPurchase) MineMarketingTab.ScorePurchase else MineMarketingTab.MemberPurchase
}

@Composable
private fun RowScope.purchaseTabLabel(
    showingMemberPurchase: Boolean,
    tokens: TxgjPcTokens,
) {
    // The label names the tab the button switches to, not the one on screen.
    Text(
        if (showingMemberPurchase) "购买积分" else "购买会员",
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(Modifier.width(tokens.layout.featureCardTitleGap))
    // The description is null because the text beside the icon already says what the button does.
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(tokens.layout.resourceManagerNavigationIconSize),
    )
}

// Switches between the member and the score purchase tab.
@Composable
private fun purchaseTabButton(
    selectedPurchaseTab: MutableState<MineMarketingTab>,
    showingMemberPurchase: Boolean,
    tokens: TxgjPcTokens,
) {
    TextButton(
        onClick = { toggleSelectedPurchaseTab(selectedPurchaseTab, showingMemberPurchase) },
        modifier = Modifier.heightIn(min = tokens.layout.editorInspectorActionHeight),
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) { purchaseTabLabel(showingMemberPurchase, tokens) }
}

private fun selectVipPrice(
    scope: CoroutineScope,
    selectedVipPriceId: MutableState<Int?>,
    memberPurchaseScrollState: ScrollState,
    selected: VipPriceBean,
) {
    // Reselecting the already selected price does nothing, so it neither scrolls nor launches a
    // coroutine.
    if (selectedVipPriceId.value != selected.id) {
        scope.launch {
            // The id is set only after the scroll animation finishes, so the list is back at the
            // top before the new selection shows. If the scope is cancelled first, the selection
            // never changes.
            memberPurchaseScrollState.animateScrollTo(0)
            selectedVipPriceId.value = selected.id
        }
    }
}

private fun purchaseVip(purchaseTarget: MutableState<MinePurchaseTarget?>, selected: VipPriceBean) {
    // This only records the target; nothing is submitted here.
    purchaseTarget.value = MinePurchaseTarget.Vip(selected)
}

private fun selectScorePrice(selectedScorePriceId: MutableState<Int?>, it: ScorePriceBean) {
    selectedScorePriceId.value = it.id
}

private fun purchaseScore(purchaseTarget: MutableState<MinePurchaseTarget?>, selected: ScorePriceBean) {
    purchaseTarget.value = MinePurchaseTarget.Score(selected)
}

private fun clearPurchaseTargetAndSubmit(
    scope: CoroutineScope,
    purchaseTarget: MutableState<MinePurchaseTarget?>,
    scoreService: ScoreService,
    messageHostState: AppMessageHostState,
) {
    // The target is cleared right away. The submit runs later in its own coroutine, and this
    // function does not wait for it.
    purchaseTarget.value = null
    scope.launch {
        submitScorePurchase(scoreService, messageHostState)
    }
}

private fun headingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

@Composable
private fun backButtonContent(
    layout: TxgjPcLayoutTokens,
) {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
        contentDescription = null,
        modifier = Modifier.size(layout.navigationIconSize),
    )
    Spacer(Modifier.width(layout.featureCardTitleGap))
    Text("返回账号")
}
