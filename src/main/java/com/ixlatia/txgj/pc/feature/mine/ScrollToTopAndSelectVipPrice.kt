/*
 * Scrolls the member purchase view to the top, then stores the chosen VIP price id as the
 * selection.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.ixlatia.txgj.pc.core.network.VipPriceBean

internal suspend fun scrollToTopAndSelectVipPrice(
    memberPurchaseScrollState: ScrollState,
    selected: VipPriceBean,
    selectedVipPriceId: MutableState<Int?>,
) {
    // Suspends until the scroll ends, so the selection changes only afterwards.
    memberPurchaseScrollState.scrollTo(0)
    selectedVipPriceId.value = selected.id
}
