/*
 * Renders the member plan purchase tab in one of three states: a loading placeholder, a plan
 * picker with the chosen plan's HTML description and a checkout bar, or an empty state with a
 * reload action. MemberPurchaseTab picks the state from loading and prices, resolves the chosen
 * plan by id, and hands it to MemberPlanSelector, the description pane and PurchaseCheckout.
 * Selection changes only go back out through onSelected, so the caller owns selectedPriceId. The
 * caller also supplies the description pane's scroll state, which is shared with its scrollbar.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.ui.components.AppHtmlText

import kotlin.comparisons.maxOf

/**
 * Stateless entry point; every input comes from the caller and every user action is reported
 * through the callbacks.
 */
@Composable
fun MemberPurchaseTab(
    wallet: WalletState,
    scrollState: ScrollState,
    prices: List<VipPriceBean>,
    selectedPriceId: Int?,
    loading: Boolean,
    errorMessage: String?,
    onReload: () -> Unit,
    onSelected: (VipPriceBean) -> Unit,
    onPurchase: (VipPriceBean) -> Unit,
    onOpenAgreement: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        when {
            // The placeholder appears only while nothing is loaded yet; a reload that keeps
            // existing prices leaves the plan list on screen.
            loading && prices.isEmpty() -> PurchaseCatalogState("正在加载会员套餐", "请稍候。")
            prices.isNotEmpty() -> {
                // A null selectedPriceId, or an id missing from prices, yields null: no card is
                // highlighted, the description is empty and checkout receives nulls.
                val selectedPrice = prices.firstOrNull { it.id == selectedPriceId }
                MemberPlanSelector(prices = prices, selectedPrice = selectedPrice, onSelected = onSelected)
                // weight(1f) gives this pane the height left between the selector and checkout, so
                // checkout stays visible and long descriptions scroll inside the pane.
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Box {
                        Column(
                            modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(20.dp),
                        ) {
                            // A null or blank description renders nothing, leaving an empty
                            // scrollable pane.
                            selectedPrice?.displayDescription?.takeIf { it.isNotBlank() }?.let { html ->
                                AppHtmlText(html = html, modifier = Modifier.fillMaxWidth())
                            }
                        }
                        // Using the same scrollState as the column keeps the scrollbar in sync
                        // with the content it overlays at the end edge.
                        VerticalScrollbar(
                            adapter = rememberScrollbarAdapter(scrollState),
                            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 8.dp),
                        )
                    }
                }
                // Name and amount are taken from the resolved plan, so they follow the same null
                // rule as the description.
                PurchaseCheckout(
                    selectedItem = selectedPrice,
                    selectedName = selectedPrice?.displayName,
                    amount = selectedPrice?.displayPrice,
                    actionText = if (wallet.isVip) "续费会员" else "开通会员",
                    onPurchase = onPurchase,
                    agreementTitle = "会员协议",
                    onOpenAgreement = onOpenAgreement,
                )
            }
            else -> PurchaseCatalogState("暂无可购买会员套餐", errorMessage ?: "可稍后刷新套餐列表。", onReload)
        }
    }
}

/**
 * Lays out one card per plan in a horizontally scrollable row; a card is selected when its id
 * matches selectedPrice.
 */
@Composable
private fun MemberPlanSelector(
    prices: List<VipPriceBean>,
    selectedPrice: VipPriceBean?,
    onSelected: (VipPriceBean) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val gap = 12.dp
        val minimumCardWidth = 140.dp
        // Each card keeps a minimum width; the row scrolls horizontally when it exceeds the available space.
        val minimumWidth = minimumCardWidth * prices.size + gap * (prices.size - 1)
        // With 3 plans the minimum is 3*140 + 2*12 = 444dp; at maxWidth 600dp the cards stretch to
        // (600-24)/3 = 192dp, while at 400dp they stay 140dp and the row scrolls.
        val tableWidth = maxOf(maxWidth, minimumWidth)
        // The outer row scrolls; the inner row has a fixed width so weight(1f) splits it evenly
        // among cards.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            Row(
                modifier = Modifier.width(tableWidth).selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                // Comparing by id keeps the highlight when the list is reloaded with new objects,
                // and remember keeps each click lambda stable until onSelected or price changes.
                prices.forEach { price ->
                    PurchasePlanCard(
                        title = price.displayName,
                        price = price.displayPrice,
                        selected = selectedPrice?.id == price.id,
                        onClick = remember(onSelected, price) { { onSelected(price) } },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
