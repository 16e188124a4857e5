package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.ui.components.AppSessionRestoringState
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
private fun AccountAssetsPanel(
    session: SessionState,
    wallet: WalletState,
    loginService: LoginService,
    scoreService: ScoreService,
    paymentOrderService: PaymentOrderService,
    onBack: () -> Unit,
    onOpenCustomerService: () -> Unit,
    initialTab: MineMarketingTab,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val messageHostState = LocalAppMessageHost.current
    // Keyed on initialTab, so a different initialTab resets the selection. Otherwise the user's
    // tab choice survives recomposition.
    val selectedPurchaseTab = remember(initialTab) { mutableStateOf(initialTab) }
    val showingMemberPurchase = selectedPurchaseTab.value == MineMarketingTab.MemberPurchase
    // Each tab has its own scroll state, so switching tabs keeps each list's position.
    val memberPurchaseScrollState = rememberScrollState()
    val scorePurchaseScrollState = rememberScrollState()
    val vipPrices = remember { mutableStateOf(emptyList<VipPriceBean>()) }
    val scorePrices = remember { mutableStateOf(emptyList<ScorePriceBean>()) }
    val selectedVipPriceId = remember { mutableStateOf<Int?>(null) }
    val selectedScorePriceId = remember { mutableStateOf<Int?>(null) }
    val catalogLoading = remember { mutableStateOf(false) }
    val vipCatalogErrorMessage = remember { mutableStateOf<String?>(null) }
    val scoreCatalogErrorMessage = remember { mutableStateOf<String?>(null) }
    val purchaseTarget = remember { mutableStateOf<MinePurchaseTarget?>(null) }
    val catalogGeneration = remember { mutableIntStateOf(0) }
    val tokens = txgjPcTokens()

    // Read into locals so the effect below is keyed on just these two values.
    val catalogToken = session.token
    val catalogLoggedIn = session.isLoggedIn
    // Keyed on the token and the logged-in flag only, so a change to any other session field does
    // not restart it. A new login, a logout or a token swap reloads or clears the catalog.
    LaunchedEffect(catalogToken, catalogLoggedIn) {
        // Bumped on every session change, before any reload starts. The counter then differs from
        // the value that was current when any earlier load began.
        catalogGeneration.intValue += 1
        // Cleared first so a loading flag left over from the previous session does not carry into
        // the new one.
        catalogLoading.value = false
        if (session.isLoggedIn) {
            AccountAssetsPanelLoadPaymentCatalog(
                scope = scope,
                catalogLoading = catalogLoading,
                vipCatalogErrorMessage = vipCatalogErrorMessage,
                scoreCatalogErrorMessage = scoreCatalogErrorMessage,
                catalogGeneration = catalogGeneration,
                paymentOrderService = paymentOrderService,
                vipPrices = vipPrices,
                selectedVipPriceId = selectedVipPriceId,
                scorePrices = scorePrices,
                selectedScorePriceId = selectedScorePriceId,
                messageHostState = messageHostState,
            )
        } else {
            // On logout, catalog errors, prices and selections are wiped so the next account
            // starts empty. Clearing the purchase target also closes any open payment dialog.
            vipCatalogErrorMessage.value = null
            scoreCatalogErrorMessage.value = null
            vipPrices.value = emptyList()
            scorePrices.value = emptyList()
            selectedVipPriceId.value = null
            selectedScorePriceId.value = null
            purchaseTarget.value = null
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title follows the selected tab. The trailing slot receives the tab state so it can
        // switch tabs from the header.
        AccountAssetsPageHeader(
            title = selectedPurchaseTab.value.label,
            onBack = onBack,
            trailing = {
                AccountAssetsPanelLambda31_0(
                    selectedPurchaseTab = selectedPurchaseTab,
                    showingMemberPurchase = showingMemberPurchase,
                    tokens = tokens,
                )
            },
        )

        Spacer(Modifier.height(tokens.layout.featureCardHorizontalPadding))

        // Restoring is checked first, so neither the login panel nor the purchase tabs show while
        // the session is still being resolved.
        if (session.isRestoring) {
            AppSessionRestoringState(Modifier.fillMaxWidth())
        } else if (!session.isLoggedIn) {
            InlineLoginPanel(
                loginService = loginService,
                scope = scope,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // weight(1f) gives the tab content the height left after the header and spacer. This
            // needs the enclosing column to be height-bounded.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (showingMemberPurchase) {
                    // Retry calls the same loader with the same state holders as the effect above.
                    // It does not bump the generation itself.
                    MemberPurchaseTab(
                        wallet = wallet,
                        scrollState = memberPurchaseScrollState,
                        vipPrices = vipPrices.value,
                        selectedVipPriceId = selectedVipPriceId.value,
                        catalogLoading = catalogLoading.value,
                        catalogErrorMessage = vipCatalogErrorMessage.value,
                        onRetryCatalog = {
                            AccountAssetsPanelLoadPaymentCatalog(
                                scope = scope,
                                catalogLoading = catalogLoading,
                                vipCatalogErrorMessage = vipCatalogErrorMessage,
                                scoreCatalogErrorMessage = scoreCatalogErrorMessage,
                                catalogGeneration = catalogGeneration,
                                paymentOrderService = paymentOrderService,
                                vipPrices = vipPrices,
                                selectedVipPriceId = selectedVipPriceId,
                                scorePrices = scorePrices,
                                selectedScorePriceId = selectedScorePriceId,
                                messageHostState = messageHostState,
                            )
                        },
                        onSelectVipPrice = { vipPrice ->
                            AccountAssetsPanelLambda31_1_1_0(
                                scope = scope,
                                selectedVipPriceId = selectedVipPriceId,
                                scrollState = memberPurchaseScrollState,
                                vipPrice = vipPrice,
                            )
                        },
                        onPurchaseVipPrice = { vipPrice ->
                            AccountAssetsPanelLambda31_1_2_0(
                                purchaseTarget = purchaseTarget,
                                vipPrice = vipPrice,
                            )
                        },
                        onOpenVipAgreement = {
                            AccountAssetsPanelOpenVipAgreement(
                                scope = scope,
                                messageHostState = messageHostState,
                            )
                        },
                    )
                } else {
                    ScorePurchaseTab(
                        scrollState = scorePurchaseScrollState,
                        scorePrices = scorePrices.value,
                        selectedScorePriceId = selectedScorePriceId.value,
                        catalogLoading = catalogLoading.value,
                        catalogErrorMessage = scoreCatalogErrorMessage.value,
                        onRetryCatalog = {
                            AccountAssetsPanelLoadPaymentCatalog(
                                scope = scope,
                                catalogLoading = catalogLoading,
                                vipCatalogErrorMessage = vipCatalogErrorMessage,
                                scoreCatalogErrorMessage = scoreCatalogErrorMessage,
                                catalogGeneration = catalogGeneration,
                                paymentOrderService = paymentOrderService,
                                vipPrices = vipPrices,
                                selectedVipPriceId = selectedVipPriceId,
                                scorePrices = scorePrices,
                                selectedScorePriceId = selectedScorePriceId,
                                messageHostState = messageHostState,
                            )
                        },
                        onSelectScorePrice = { scorePrice ->
                            AccountAssetsPanelLambda31_1_5_0(
                                selectedScorePriceId = selectedScorePriceId,
                                scorePrice = scorePrice,
                            )
                        },
                        onPurchaseScorePrice = { scorePrice ->
                            AccountAssetsPanelLambda31_1_6_0(
                                purchaseTarget = purchaseTarget,
                                scorePrice = scorePrice,
                            )
                        },
                        onOpenVipAgreement = {
                            AccountAssetsPanelOpenVipAgreement(
                                scope = scope,
                                messageHostState = messageHostState,
                            )
                        },
                    )
                }
            }
        }
    }

    // The payment dialog is only shown while a session is active.
    if (!session.isRestoring && session.isLoggedIn) {
        // The dialog sits outside the column and is shown only while a target is set. Every exit
        // path below closes it by setting the target back to null.
        purchaseTarget.value?.let { target ->
            PurchasePaymentDialog(
                target = target,
                paymentOrderService = paymentOrderService,
                onPaid = {
                    AccountAssetsPanelLambda33_0_0(
                        scope = scope,
                        purchaseTarget = purchaseTarget,
                        scoreService = scoreService,
                        messageHostState = messageHostState,
                    )
                },
                onOpenCustomerService = {
                    onOpenCustomerService()
                    purchaseTarget.value = null
                },
                onDismiss = { purchaseTarget.value = null },
            )
        }
    }
}

@Composable
private fun AccountAssetsPageHeader(
    title: String,
    onBack: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    val tokens = txgjPcTokens()

    Row(
        modifier = Modifier.fillMaxWidth().height(tokens.layout.topBannerHeight),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the back icon and title the leftover width. A long title then
        // ellipsizes instead of pushing the trailing content off the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ComposeBackIcon(
                onClick = onBack,
                contentDescription = "返回我的页",
                iconTint = tokens.colors.textPrimary,
            )
            Spacer(Modifier.width(tokens.spacing.sm))
            // Capped at one line so the header keeps the fixed banner height set on the outer row.
            Text(
                text = title,
                color = tokens.colors.textPrimary,
                fontSize = FeatureSectionTitleFontSize,
                lineHeight = FeatureSectionTitleLineHeight,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        trailing()
    }
}

/**
 * Title text size for the header. Paired with the 24sp line height below, it leaves 3sp above and
 * below the glyphs.
 */
private val FeatureSectionTitleFontSize = 18.sp

private val FeatureSectionTitleLineHeight = 24.sp
