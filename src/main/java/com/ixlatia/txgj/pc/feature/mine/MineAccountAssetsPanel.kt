/*
 * Shows the account assets area, sending the score flow tab to a read-only score details panel and
 * every other tab to a purchase panel for member and score packages. The purchase panel keeps its
 * state in remembered MutableState holders and passes them into plain top-level helpers, which
 * read and write them directly. The price catalogs are loaded through PaymentOrderService whenever
 * the session token or login flag changes, and a generation counter lets a newer load discard
 * responses from older ones. Choosing to buy sets a purchase target, which opens the payment
 * dialog. A successful payment clears that target and refreshes the wallet through ScoreService in
 * the panel's coroutine scope.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.foundation.platform.DesktopBrowser
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.AppSessionRestoringState
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.theme.TxgjPcLayoutTokens
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        // MineContentMaxWidth. On wide windows the TopCenter box keeps that column centred.
        val contentModifier = Modifier
            .widthIn(max = MineContentMaxWidth)
            .fillMaxSize()
        // Only ScoreFlow is routed to the details panel. Any other tab value, such as
        // MemberPurchase or ScorePurchase, opens the purchase panel and is passed on as its
        // starting tab.
        if (initialTab == MineMarketingTab.ScoreFlow) {
            // The details panel gets neither the wallet nor the payment service, so nothing on
            // this path loads price catalogs or opens a payment dialog.
            AccountScoreDetailsPanel(
                session = session,
                loginService = loginService,
                scoreService = scoreService,
                onBack = onBack,
                modifier = contentModifier,
            )
        } else {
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
    // The inline login panel launches its login actions in this scope, so they are tied to this
    // panel's place in the composition.
    val scope = rememberCoroutineScope()
    val contentScrollState = rememberScrollState()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is always the ScoreFlow label, because this panel is only composed for that
        // tab.
        AccountAssetsPageHeader(title = MineMarketingTab.ScoreFlow.label, onBack = onBack)
        Spacer(modifier = Modifier.height(layout.featureCardHorizontalPadding))
        // weight(1f) gives the scroll container the height left under the header and spacer.
        // Without a bounded height, verticalScroll would have no finite viewport to scroll within.
        Column(
            modifier = Modifier.fillMaxWidth()
                .weight(1f)
                .verticalScroll(contentScrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Restoring is checked first, so a session that is still restoring shows the restoring
            // state even if it already reports being logged in.
            when {
                session.isRestoring -> AppSessionRestoringState(modifier = Modifier.fillMaxWidth())
                !session.isLoggedIn -> InlineLoginPanel(
                    loginService = loginService,
                    actionScope = scope,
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

/**
 * Purchase panel for member and score packages. It owns the catalog, selection, loading, error and
 * purchase state, loads the catalogs when the session changes, shows the tab chosen by the header
 * button, and opens the payment dialog for the chosen package.
 */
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
    // This one scope serves catalog loads, the animated scroll on selection, the agreement
    // message, the wallet refresh after payment and the inline login actions.
    val scope = rememberCoroutineScope()
    val messageHostState = LocalAppMessageHost.current
    // Keyed on initialTab, so opening the screen with a different tab resets the selection. A tab
    // switched with the header button lasts only until initialTab changes.
    val selectedPurchaseTab = remember(initialTab) { mutableStateOf(initialTab) }
    // Worked out again on every recomposition. It decides the header label, which tab is composed
    // and which way the toggle goes.
    val showingMemberPurchase = selectedPurchaseTab.value == MineMarketingTab.MemberPurchase
    // Each tab has its own scroll state, kept at panel level, so switching tabs and back keeps
    // each tab's scroll position.
    val memberPurchaseScrollState = rememberScrollState()
    val scorePurchaseScrollState = rememberScrollState()
    val vipPrices = remember { mutableStateOf(emptyList<VipPriceBean>()) }
    val scorePrices = remember { mutableStateOf(emptyList<ScorePriceBean>()) }
    // The selected ids are kept apart from the price lists so that a reload can keep a selection
    // that still exists in the new list.
    val selectedVipPriceId = remember { mutableStateOf<Int?>(null) }
    val selectedScorePriceId = remember { mutableStateOf<Int?>(null) }
    // Shared by both tabs. While it is true, any further loadPaymentCatalog call returns at once,
    // so the two tabs can never start overlapping loads.
    val catalogLoading = remember { mutableStateOf(false) }
    val vipCatalogErrorMessage = remember { mutableStateOf<String?>(null) }
    val scoreCatalogErrorMessage = remember { mutableStateOf<String?>(null) }
    // A non-null value is what opens the payment dialog below. Setting it back to null closes the
    // dialog.
    val purchaseTarget = remember { mutableStateOf<MinePurchaseTarget?>(null) }
    // Incremented on each session change. A load remembers the value it started with and ignores
    // its results once the value has moved on.
    val catalogGeneration = remember { mutableIntStateOf(0) }
    val tokens = txgjPcTokens()

    // Both the token and the login flag are effect keys, so switching straight to another account
    // with a new token also reloads the catalogs.
    val catalogToken = session.token
    val catalogLoggedIn = session.isLoggedIn
    LaunchedEffect(catalogToken, catalogLoggedIn) {
        // Example: a load started at generation 3 is still in flight when the token changes. The
        // counter becomes 4 and the old response sees 3 != 4 and returns without writing, and its
        // finally block leaves loading alone. Resetting loading next is needed because the guard
        // in loadPaymentCatalog would otherwise reject the new load while the stale one is still
        // marked as running.
        catalogGeneration.intValue += 1
        catalogLoading.value = false
        // This reads the live session, which matches the catalogLoggedIn key that started this run
        // of the effect.
        if (session.isLoggedIn) {
            loadPaymentCatalog(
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
            // After logout, every catalog, error and selection value is cleared, and any open
            // purchase target is dropped, so nothing from the old account stays on screen.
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
        // The title follows the selected tab. The trailing button always offers the other tab.
        AccountAssetsPageHeader(
            title = selectedPurchaseTab.value.label,
            onBack = onBack,
            trailing = {
                purchaseTabButton(
                    selectedPurchaseTab = selectedPurchaseTab,
                    showingMemberPurchase = showingMemberPurchase,
                    tokens = tokens,
                )
            },
        )

        Spacer(Modifier.height(tokens.layout.featureCardHorizontalPadding))

        // These are the same three session states as in the details panel. The restoring state
        // takes priority over the login check.
        if (session.isRestoring) {
            AppSessionRestoringState(Modifier.fillMaxWidth())
        } else if (!session.isLoggedIn) {
            InlineLoginPanel(
                loginService = loginService,
                actionScope = scope,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // weight(1f) gives the active tab the height left under the header, and each tab
            // scrolls itself with its own state.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (showingMemberPurchase) {
                    // Selecting a package scrolls this tab back to the top before the selection
                    // changes. Buying sets a Vip purchase target, which opens the dialog. Reload
                    // goes through the same guarded loader, which fetches both catalogs.
                    MemberPurchaseTab(
                        wallet = wallet,
                        scrollState = memberPurchaseScrollState,
                        prices = vipPrices.value,
                        selectedPriceId = selectedVipPriceId.value,
                        loading = catalogLoading.value,
                        errorMessage = vipCatalogErrorMessage.value,
                        onReload = {
                            loadPaymentCatalog(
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
                        onSelected = { vipPrice ->
                            selectVipPrice(
                                scope = scope,
                                selectedVipPriceId = selectedVipPriceId,
                                memberPurchaseScrollState = memberPurchaseScrollState,
                                selected = vipPrice,
                            )
                        },
                        onPurchase = { vipPrice ->
                            purchaseVip(
                                purchaseTarget = purchaseTarget,
                                selected = vipPrice,
                            )
                        },
                        onOpenAgreement = {
                            openVipAgreement(
                                scope = scope,
                                messageHostState = messageHostState,
                            )
                        },
                    )
                } else {
                    // Unlike the member tab, selecting a score package changes the selection at
                    // once, with no scroll. Buying sets a Score purchase target, and reload also
                    // refetches both catalogs.
                    ScorePurchaseTab(
                        scrollState = scorePurchaseScrollState,
                        prices = scorePrices.value,
                        selectedPriceId = selectedScorePriceId.value,
                        loading = catalogLoading.value,
                        errorMessage = scoreCatalogErrorMessage.value,
                        onReload = {
                            loadPaymentCatalog(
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
                        onSelected = { scorePrice ->
                            selectScorePrice(
                                selectedScorePriceId = selectedScorePriceId,
                                selected = scorePrice,
                            )
                        },
                        onPurchase = { scorePrice ->
                            purchaseScore(
                                purchaseTarget = purchaseTarget,
                                selected = scorePrice,
                            )
                        },
                        onOpenAgreement = {
                            openVipAgreement(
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
        // The dialog stays open until the target is cleared by success, by contacting support, or
        // by dismissal. Contacting support opens customer service first and then clears the
        // target.
        purchaseTarget.value?.let { target ->
            PurchasePaymentDialog(
                target = target,
                paymentOrderService = paymentOrderService,
                onPaymentSuccess = {
                    clearPurchaseTargetAndSubmit(
                        scope = scope,
                        purchaseTarget = purchaseTarget,
                        scoreService = scoreService,
                        messageHostState = messageHostState,
                    )
                },
                onContactSupport = {
                    onOpenCustomerService()
                    purchaseTarget.value = null
                },
                onDismiss = { purchaseTarget.value = null },
            )
        }
    }
}

/**
 * Top bar of both panels. The left row takes the spare width through weight(1f), so a long title
 * is shortened with an ellipsis instead of pushing the trailing slot out of the row.
 */
@Composable
private fun AccountAssetsPageHeader(
    title: String,
    onBack: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    val tokens = txgjPcTokens()

    Row(
        modifier = Modifier.fillMaxWidth().height(tokens.layout.topBannerHeight),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is a fixed label for screen readers that does not change
            // with the title.
            ComposeBackIcon(
                onClick = onBack,
                contentDescription = "返回我的页",
                iconTint = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.width(tokens.layout.featureCardTitleGap))
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = FeatureSectionTitleFontSize,
                lineHeight = FeatureSectionTitleLineHeight,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The trailing content sits at the right end of the row because of SpaceBetween. The
        // details panel passes nothing here, so the slot stays empty.
        trailing()
    }
}

/**
 * Back button shared by both headers. The tint is passed in, so callers choose the colour against
 * their own background.
 */
@Composable
private fun ComposeBackIcon(
    onClick: () -> Unit,
    contentDescription: String,
    iconTint: Color,
) {
    IconButton(onClick = onClick) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
            contentDescription = contentDescription,
            tint = iconTint,
        )
    }
}

/**
 * The header title uses these fixed text sizes rather than sizes from the theme tokens.
 */
private val FeatureSectionTitleFontSize = 18.sp

private val FeatureSectionTitleLineHeight = 24.sp

/**
 * Opens the agreement page in the system browser and reports the outcome to the user through the
 * message host.
 */
private fun openVipAgreement(
    scope: kotlinx.coroutines.CoroutineScope,
    messageHostState: AppMessageHostState,
) {
    // The browser is opened at once, outside any coroutine. Only the message that follows is shown
    // from within the scope.
    val result = DesktopBrowser.open("https://app.example/vip-agreement.html")
    scope.launch {
        // When there is no failure, a fixed success text is shown as Success. When opening failed,
        // the exception's message is shown as Error.
        val exception = result.exceptionOrNull()
        messageHostState.showMessage(
            message = exception?.message ?: "已打开系统浏览器",
            type = if (exception == null) AppMessageType.Success else AppMessageType.Error,
        )
    }
}

// Results of a request that has been superseded by a newer catalog generation are dropped.
private fun loadPaymentCatalog(
    scope: kotlinx.coroutines.CoroutineScope,
    catalogLoading: MutableState<Boolean>,
    vipCatalogErrorMessage: MutableState<String?>,
    scoreCatalogErrorMessage: MutableState<String?>,
    catalogGeneration: MutableIntState,
    paymentOrderService: PaymentOrderService,
    vipPrices: MutableState<List<VipPriceBean>>,
    selectedVipPriceId: MutableState<Int?>,
    scorePrices: MutableState<List<ScorePriceBean>>,
    selectedScorePriceId: MutableState<Int?>,
    messageHostState: AppMessageHostState,
) {
    // Example: pressing reload twice quickly starts only one request, because the second call
    // finds loading already true and returns.
    if (catalogLoading.value) {
        return
    }
    catalogLoading.value = true
    // Both errors are cleared before the request starts, so the message at the end only reflects
    // failures from this load.
    vipCatalogErrorMessage.value = null
    scoreCatalogErrorMessage.value = null
    // The generation is read here, before the coroutine starts, so a session change during the
    // request can be detected afterwards.
    val requestGeneration = catalogGeneration.value
    scope.launch {
        try {
            // The two catalogs are fetched one after the other. A failed member fetch still lets
            // the score fetch run, but a stale response ends the whole coroutine.
            when (val result = paymentOrderService.getVipPriceList()) {
                is AppResult.Success -> {
                    if (requestGeneration != catalogGeneration.value) {
                        return@launch
                    }
                    vipPrices.value = result.data
                    // Keeps the earlier selection if its id is still in the new list, otherwise
                    // takes the first item, and gives null for an empty list. Example: a selected
                    // id of 7 with new ids [3, 7] stays 7, with [3, 5] becomes 3, and with []
                    // becomes null.
                    selectedVipPriceId.value = selectedVipPriceId.value
                        ?.takeIf { selectedId -> result.data.any { it.id == selectedId } }
                        ?: result.data.firstOrNull()?.id
                }
                is AppResult.Error -> {
                    if (requestGeneration != catalogGeneration.value) {
                        return@launch
                    }
                    // On error the earlier price list is kept, so a failed reload still shows the
                    // packages from the last successful load.
                    vipCatalogErrorMessage.value = "获取会员套餐失败，请稍后重试"
                }
            }

            when (val result = paymentOrderService.getScorePriceList()) {
                is AppResult.Success -> {
                    if (requestGeneration != catalogGeneration.value) {
                        return@launch
                    }
                    scorePrices.value = result.data
                    // This follows the same rule as the member selection: keep the id if it is
                    // still present, otherwise use the first id, or null when the list is empty.
                    selectedScorePriceId.value = selectedScorePriceId.value
                        ?.takeIf { selectedId -> result.data.any { it.id == selectedId } }
                        ?: result.data.firstOrNull()?.id
                }
                is AppResult.Error -> {
                    if (requestGeneration != catalogGeneration.value) {
                        return@launch
                    }
                    scoreCatalogErrorMessage.value = "获取积分套餐失败，请稍后重试"
                }
            }

            // Only one warning is shown. When both catalogs fail, the score message is the one
            // that appears.
            val hasError = scoreCatalogErrorMessage.value ?: vipCatalogErrorMessage.value
            if (hasError != null) {
                messageHostState.showMessage(hasError, AppMessageType.Warning)
            }
        } finally {
            // Only a load from the current generation clears the flag. A stale load leaves it
            // alone, because the session-change effect has already reset it and a newer load may
            // now own it.
            if (requestGeneration == catalogGeneration.value) {
                catalogLoading.value = false
            }
        }
    }
}

// Helpers of the account assets panel: the purchase tab switch button and its label,
// the price selection and purchase handlers, the page heading semantics and the
// back button content.

private fun toggleSelectedPurchaseTab(
    selectedPurchaseTab: MutableState<MineMarketingTab>,
    showingMemberPurchase: Boolean,
) {
    // The new tab is worked out from the showingMemberPurchase value captured at the last
    // composition, so each press flips between the two purchase tabs.
    selectedPurchaseTab.value =
        if (showingMemberPurchase) MineMarketingTab.ScorePurchase else MineMarketingTab.MemberPurchase
}

/**
 * RowScope receiver because it is composed as the content of a TextButton. The label names the tab
 * the button switches to, not the tab currently shown.
 */
@Composable
private fun RowScope.purchaseTabLabel(
    showingMemberPurchase: Boolean,
    tokens: TxgjPcTokens,
) {
    Text(
        if (showingMemberPurchase) "购买积分" else "购买会员",
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(Modifier.width(tokens.layout.featureCardTitleGap))
    // The arrow has no content description, so the text is the only thing announced for this
    // button.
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
    // heightIn sets a minimum height from the layout tokens, so the button never drops below that
    // size in the header.
    TextButton(
        onClick = { toggleSelectedPurchaseTab(selectedPurchaseTab, showingMemberPurchase) },
        modifier = Modifier.heightIn(min = tokens.layout.editorInspectorActionHeight),
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) { purchaseTabLabel(showingMemberPurchase, tokens) }
}

/**
 * Choosing a different member package first scrolls the tab to the top and only then changes the
 * selection. Choosing the package that is already selected does nothing.
 */
private fun selectVipPrice(
    scope: CoroutineScope,
    selectedVipPriceId: MutableState<Int?>,
    memberPurchaseScrollState: ScrollState,
    selected: VipPriceBean,
) {
    if (selectedVipPriceId.value != selected.id) {
        scope.launch {
            // animateScrollTo suspends until the animation ends, so the selection changes after
            // the scroll has finished.
            memberPurchaseScrollState.animateScrollTo(0)
            selectedVipPriceId.value = selected.id
        }
    }
}

/**
 * Setting the target is enough to open the payment dialog on the next recomposition.
 */
private fun purchaseVip(purchaseTarget: MutableState<MinePurchaseTarget?>, selected: VipPriceBean) {
    purchaseTarget.value = MinePurchaseTarget.Vip(selected)
}

/**
 * Sets the id even when it is already selected. Writing the same value again leaves the shown
 * selection unchanged.
 */
private fun selectScorePrice(selectedScorePriceId: MutableState<Int?>, selected: ScorePriceBean) {
    selectedScorePriceId.value = selected.id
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
    // The target is cleared before the refresh starts, so the dialog closes right away instead of
    // waiting for the wallet call.
    purchaseTarget.value = null
    // The refresh runs in the panel's scope, after the dialog has been asked to close.
    scope.launch {
        refreshWalletAndShowResult(scoreService, messageHostState)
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
