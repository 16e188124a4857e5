/*
 * Builds an account assets screen: a header with a back button, a balance summary card, a purchase
 * center card for the VIP and score price catalogs, and a purchase confirmation dialog.
 * AccountAssetsPanel holds all screen state in remembered values and passes those values, plus
 * setter lambdas, down to the cards. Both catalogs load when the panel enters composition, and
 * again on retry. Picking an item sets a purchase target, which shows the dialog. Confirming calls
 * the pay-by-WeChat endpoint, opens the returned H5 link and clears the target on success. The
 * available width picks a two-column row or a single scrolling column.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Header row with the back button, then the title, then optional trailing content, all centered
 * vertically and spaced by the feature card title gap token.
 */
@Composable
private fun AccountAssetsPageHeader(
    title: String,
    onBack: () -> Unit,
    trailingContent: @Composable () -> Unit = {},
) {
    val layout = txgjPcTokens().layout
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AccountAssetsBackButton(onBack = onBack)
        // weight(1f) gives the title all the width left over, so a long title ellipsizes on one
        // line and never pushes the trailing content out of the row; the heading semantics marks
        // it as a heading for accessibility services.
        Text(
            text = title,
            modifier = Modifier.weight(1f)
                .semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The default empty lambda means callers that pass nothing get only the back button and
        // the title.
        trailingContent()
    }
}

/**
 * Text button with a chevron and the label, kept at least as tall as the editor inspector action
 * height token.
 */
@Composable
private fun AccountAssetsBackButton(onBack: () -> Unit) {
    val layout = txgjPcTokens().layout
    TextButton(
        onClick = onBack,
        modifier = Modifier.heightIn(min = layout.editorInspectorActionHeight),
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) {
        // The down chevron is rotated 90 degrees clockwise so it points left, like a back arrow;
        // its description is null because the text label beside it already names the action.
        Icon(
            imageVector = TxgjPcIcons.ChevronDown,
            contentDescription = null,
            modifier = Modifier.rotate(90f)
                .size(layout.selectionIndicatorSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(layout.selectionLabelGap))
        Text(
            text = "返回",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Stateful panel that owns the catalogs, the selections, the error messages and the pending
 * purchase; all of them reset when the panel leaves composition.
 */
@Composable
private fun AccountAssetsPanel(
    user: MineUserInfoVO?,
    displayTitle: String,
    modifier: Modifier = Modifier,
    onOpenVipCatalogCollection: () -> Unit,
    onOpenScoreCatalogCollection: () -> Unit,
    onOpenPurchaseRecords: () -> Unit,
) {
    var selectedPurchaseTab by remember { mutableStateOf(MineMarketingTab.VIP) }
    var vipPrices by remember { mutableStateOf<List<VipPriceBean>>(emptyList()) }
    var scorePrices by remember { mutableStateOf<List<ScorePriceBean>>(emptyList()) }
    // A null selected id means nothing is selected yet; after a reload the id survives only if the
    // new catalog still contains it.
    var selectedVipPriceId by remember { mutableStateOf<Int?>(null) }
    var selectedScorePriceId by remember { mutableStateOf<Int?>(null) }
    var catalogLoading by remember { mutableStateOf(false) }
    var vipCatalogErrorMessage by remember { mutableStateOf<String?>(null) }
    var scoreCatalogErrorMessage by remember { mutableStateOf<String?>(null) }
    // While this is non-null the confirm dialog shows this target; setting it to null closes the
    // dialog.
    var purchaseTarget by remember { mutableStateOf<MinePurchaseTarget?>(null) }

    // Starts the VIP and score fetches together without waiting for either, and both callbacks
    // share the local pendingFetches counter to decide when loading ends.
    fun loadCatalogs() {
        catalogLoading = true
        var pendingFetches = 2
        // Both error messages are cleared first, so a retry does not keep showing the previous
        // failure while the new fetches run.
        vipCatalogErrorMessage = null
        scoreCatalogErrorMessage = null
        MineNetworkService.fetchVipPrices { vipResult ->
            vipResult
                .onSuccess { response ->
                    vipCatalogErrorMessage = response.errorMessage
                    // The error message is stored before the success check, so even a successful
                    // response can carry a message that the card shows.
                    if (response.isSuccess) {
                        // Entries whose id is zero or negative are dropped, and null data becomes
                        // an empty list; for example ids [0, 4, -1, 9] become [4, 9].
                        val prices = response.data?.mapNotNull { it.takeIf { price -> price.vipPriceId > 0 } }.orEmpty()
                        vipPrices = prices
                        // The previous selection is kept if it still exists, otherwise the first
                        // price is chosen; for example a selection of 7 against new ids [3, 5]
                        // becomes 3, and an empty list gives null.
                        selectedVipPriceId = selectedVipPriceId.takeIf { id -> prices.any { it.vipPriceId == id } }
                            ?: prices.firstOrNull()?.vipPriceId
                    } else {
                        // A response that reports failure empties the catalog and the selection,
                        // so stale prices cannot be bought.
                        vipPrices = emptyList()
                        selectedVipPriceId = null
                    }
                }
                .onFailure {
                    vipPrices = emptyList()
                    selectedVipPriceId = null
                    vipCatalogErrorMessage = "网络连接异常，请检查网络后重试"
                }
            // Each fetch counts down when its callback runs, whether it succeeded or failed. The
            // shared loading flag clears once both fetches have finished.
            pendingFetches -= 1
            catalogLoading = pendingFetches > 0
        }
        // The score fetch follows the same rules as the VIP fetch, writing to the score list,
        // selection and error message instead.
        MineNetworkService.fetchScorePrices { scoreResult ->
            scoreResult
                .onSuccess { response ->
                    scoreCatalogErrorMessage = response.errorMessage
                    if (response.isSuccess) {
                        val prices = response.data?.mapNotNull { it.takeIf { price -> price.scorePriceId > 0 } }.orEmpty()
                        scorePrices = prices
                        selectedScorePriceId = selectedScorePriceId.takeIf { id -> prices.any { it.scorePriceId == id } }
                            ?: prices.firstOrNull()?.scorePriceId
                    } else {
                        scorePrices = emptyList()
                        selectedScorePriceId = null
                    }
                }
                .onFailure {
                    scorePrices = emptyList()
                    selectedScorePriceId = null
                    scoreCatalogErrorMessage = "网络连接异常，请检查网络后重试"
                }
            pendingFetches -= 1
            catalogLoading = pendingFetches > 0
        }
    }

    // Sends the confirmed target to the pay endpoint that matches its kind, using only the
    // target's price id.
    fun submitPurchase(target: MinePurchaseTarget) {
        when (target) {
            is MinePurchaseTarget.Vip -> MineNetworkService.payVipByWechat(
                vipPriceId = target.priceId,
                onComplete = { result ->
                    result.onSuccess { response ->
                        if (response.isSuccess && response.payParams != null) {
                            // On success the payment H5 link opens outside the app and the target
                            // is cleared, which closes the dialog. On any other outcome the dialog
                            // stays open and the error appears in that catalog's message.
                            ExternalActionLauncher.openUrl(response.payParams.h5Url)
                            purchaseTarget = null
                        } else {
                            vipCatalogErrorMessage = response.errorMessage
                        }
                    }.onFailure { vipCatalogErrorMessage = "网络连接异常，请检查网络后重试" }
                },
            )
            is MinePurchaseTarget.Score -> MineNetworkService.payScoreByWechat(
                scorePriceId = target.priceId,
                onComplete = { result ->
                    result.onSuccess { response ->
                        if (response.isSuccess && response.payParams != null) {
                            ExternalActionLauncher.openUrl(response.payParams.h5Url)
                            purchaseTarget = null
                        } else {
                            // A non-success response, or a success without pay params, sets the
                            // score error message and leaves the dialog open.
                            scoreCatalogErrorMessage = response.errorMessage
                        }
                    }.onFailure { scoreCatalogErrorMessage = "网络连接异常，请检查网络后重试" }
                },
            )
        }
    }

    // Keyed on Unit, so the load runs once each time the panel enters composition, not on
    // recomposition; later loads come only from the retry callback.
    LaunchedEffect(Unit) {
        loadCatalogs()
    }

    // If no id matches, for example while the selection is still null, the first price is used, so
    // the dialog gets a price whenever the list is non-empty.
    val selectedVipPrice = vipPrices.firstOrNull { it.vipPriceId == selectedVipPriceId } ?: vipPrices.firstOrNull()
    val selectedScorePrice = scorePrices.firstOrNull { it.scorePriceId == selectedScorePriceId } ?: scorePrices.firstOrNull()
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Widths of 760 dp or more place the two cards side by side; anything narrower stacks
        // them.
        val useTwoColumnLayout = maxWidth >= 760.dp
        Column(modifier = Modifier.fillMaxSize()) {
            AccountAssetsPageHeader(
                title = displayTitle,
                onBack = {},
            )
            Spacer(Modifier.height(10.dp))
            if (useTwoColumnLayout) {
                // Weights of 1 and 1.06 make the purchase card slightly wider; with about 1000 dp
                // left after the gap, the cards get roughly 485 dp and 515 dp.
                Row(modifier = Modifier.fillMaxSize()) {
                    AccountBalanceSummaryCard(user = user, modifier = Modifier.weight(1f).fillMaxHeight())
                    Spacer(Modifier.width(HoldwayGapCompact))
                    PurchaseCenterCard(
                        selectedTab = selectedPurchaseTab,
                        catalogLoading = catalogLoading,
                        selectedVipPriceId = selectedVipPriceId,
                        selectedScorePriceId = selectedScorePriceId,
                        vipPrices = vipPrices,
                        scorePrices = scorePrices,
                        vipCatalogErrorMessage = vipCatalogErrorMessage,
                        scoreCatalogErrorMessage = scoreCatalogErrorMessage,
                        onTabSelected = { selectedPurchaseTab = it },
                        onVipPriceSelected = { selectedVipPriceId = it },
                        onScorePriceSelected = { selectedScorePriceId = it },
                        onRetryCatalogs = ::loadCatalogs,
                        onOpenVipCatalogCollection = onOpenVipCatalogCollection,
                        onOpenScoreCatalogCollection = onOpenScoreCatalogCollection,
                        onPurchaseTargetRequested = { purchaseTarget = it },
                        modifier = Modifier.weight(1.06f).fillMaxHeight(),
                    )
                }
            } else {
                // In the stacked layout the cards share one vertical scroll, so a tall purchase
                // card stays reachable on short windows.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(androidx.compose.foundation.rememberScrollState()),
                ) {
                    AccountBalanceSummaryCard(
                        user = user,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(MineContentContainerGap))
                    // Receives the same state and callbacks as in the wide layout, so switching
                    // layouts on resize keeps the tab, selections and errors.
                    PurchaseCenterCard(
                        selectedTab = selectedPurchaseTab,
                        catalogLoading = catalogLoading,
                        selectedVipPriceId = selectedVipPriceId,
                        selectedScorePriceId = selectedScorePriceId,
                        vipPrices = vipPrices,
                        scorePrices = scorePrices,
                        vipCatalogErrorMessage = vipCatalogErrorMessage,
                        scoreCatalogErrorMessage = scoreCatalogErrorMessage,
                        onTabSelected = { selectedPurchaseTab = it },
                        onVipPriceSelected = { selectedVipPriceId = it },
                        onScorePriceSelected = { selectedScorePriceId = it },
                        onRetryCatalogs = ::loadCatalogs,
                        onOpenVipCatalogCollection = onOpenVipCatalogCollection,
                        onOpenScoreCatalogCollection = onOpenScoreCatalogCollection,
                        onPurchaseTargetRequested = { purchaseTarget = it },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
    // The dialog sits outside the layout box and receives the resolved prices rather than the ids;
    // dismissing it only clears the target and sends no request.
    MinePurchaseConfirmDialog(
        target = purchaseTarget,
        selectedVipPrice = selectedVipPrice,
        selectedScorePrice = selectedScorePrice,
        onDismissRequest = { purchaseTarget = null },
        onConfirm = ::submitPurchase,
    )
}
