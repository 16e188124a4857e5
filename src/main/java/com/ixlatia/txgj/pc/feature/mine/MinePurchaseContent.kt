/*
 * Renders the points-package purchase tab. While the catalog is loading or empty it shows a status
 * card; otherwise it shows a scrollable grid of plan cards above a checkout section.
 * ScorePurchaseTab keeps no state of its own: the caller owns the price list, the selected id, the
 * loading and error flags and the scroll state, and user actions are passed back through the
 * callbacks. Picking a card reports that price through onSelected, and the checkout then shows the
 * price whose id matches selectedPriceId. PurchaseCatalogState is the status card; it shows a
 * spinner or a refresh button depending on whether a refresh callback is given.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder

/**
 * Which branch is chosen depends only on loading and on whether prices is empty. The error message
 * is shown only when the list is empty, so an error that arrives during a reload that still has
 * prices leaves the grid as it is.
 */
@Composable
fun ScorePurchaseTab(
    scrollState: ScrollState,
    prices: List<ScorePriceBean>,
    selectedPriceId: Int?,
    loading: Boolean,
    errorMessage: String?,
    onReload: () -> Unit,
    onSelected: (ScorePriceBean) -> Unit,
    onPurchase: (ScorePriceBean) -> Unit,
    onOpenAgreement: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        when {
            // This branch needs both loading and an empty list. A reload that still has earlier
            // prices therefore keeps the grid visible instead of switching to the spinner.
            loading && prices.isEmpty() -> PurchaseCatalogState(title = "正在加载积分套餐", subtitle = "请稍候。")
            // This branch covers not loading with nothing to show. It uses errorMessage when one
            // is present, otherwise a generic hint, and passes onReload, which makes the card show
            // a refresh button instead of a spinner.
            prices.isEmpty() -> {
                PurchaseCatalogState(
                    title = "暂无可购买积分套餐",
                    subtitle = errorMessage ?: "可稍后刷新套餐列表。",
                    onRefresh = onReload
                )
            }

            else -> {
                // weight(1f) gives the grid all the height that remains after the checkout below
                // it. Only the grid scrolls, so the checkout stays fixed at the bottom.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Three cards per row on wide layouts, two otherwise
                    val columnCount = if (maxWidth >= 560.dp) 3 else 2
                    // For example, five prices at three columns give rows of three and two; at two
                    // columns they give rows of two, two and one.
                    val rows = prices.chunked(columnCount)
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .selectableGroup(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        rows.forEach { rowPrices ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // A card is marked selected by comparing ids. When selectedPriceId
                                // is null, no card is selected.
                                rowPrices.forEach { price ->
                                    PurchasePlanCard(
                                        title = "${price.safeNum} 积分",
                                        price = price.displayPrice,
                                        selected = selectedPriceId == price.id,
                                        onClick = { onSelected(price) },
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                                // Fill the remaining slots so cards in a short last row keep their width
                                repeat(columnCount - rowPrices.size) {
                                    // In a three-column layout whose last row has two prices, one
                                    // Spacer is added, so each card keeps a third of the width.
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    // The scrollbar is drawn over the grid at the end edge and uses the same
                    // scrollState, so dragging it scrolls the grid.
                    VerticalScrollbar(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(vertical = 8.dp),
                        adapter = rememberScrollbarAdapter(scrollState)
                    )
                }
                // This is null when no id is selected or the selected id is no longer in the list,
                // for example after a reload. The checkout then gets null for the item, the name
                // and the amount.
                val selected = prices.firstOrNull { it.id == selectedPriceId }
                PurchaseCheckout(
                    selectedItem = selected,
                    selectedName = selected?.let { "${it.safeNum} 积分" },
                    amount = selected?.displayPrice,
                    actionText = "购买积分",
                    onPurchase = onPurchase,
                    agreementTitle = "积分协议",
                    onOpenAgreement = onOpenAgreement
                )
            }
        }
    }
}

/**
 * Passing null for onRefresh means the loading state: a spinner is shown and there is no button.
 * Passing a callback shows a refresh icon and a refresh button that calls it.
 */
@Composable
internal fun PurchaseCatalogState(
    title: String,
    subtitle: String,
    onRefresh: (() -> Unit)? = null
) {
    val colorScheme = MaterialTheme.colorScheme
    val stateTokens = txgjPcTokens().state
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.medium,
        color = colorScheme.surfaceVariant.copy(alpha = stateTokens.mutedContainerAlpha),
        border = txgjPcWeakBorder()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (onRefresh == null) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                MineIconBox(
                    icon = Icons.Outlined.Refresh,
                    containerColor = colorScheme.secondaryContainer.copy(alpha = stateTokens.mutedContainerAlpha),
                    contentColor = colorScheme.secondary,
                    size = 34.dp,
                    iconSize = 17.dp
                )
            }
            // weight(1f) lets the text take the free space, which pushes the refresh button to the
            // end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = colorScheme.onSurfaceVariant
                )
            }
            if (onRefresh != null) {
                OutlinedButton(
                    onClick = onRefresh,
                    modifier = Modifier.height(36.dp)
                ) {
                    Text("刷新")
                }
            }
        }
    }
}
