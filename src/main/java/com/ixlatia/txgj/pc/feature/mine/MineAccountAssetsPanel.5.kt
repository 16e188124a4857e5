package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.foundation.platform.DesktopBrowser
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import kotlinx.coroutines.launch

private fun openVipAgreement(
    scope: kotlinx.coroutines.CoroutineScope,
    messageHostState: AppMessageHostState,
) {
    // The browser opens before the coroutine starts; only the message is shown inside it.
    val result = DesktopBrowser.open("https://app.example/vip-agreement.html")
    scope.launch {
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
    // While a load is in flight, further calls are ignored.
    if (catalogLoading.value) {
        return
    }
    catalogLoading.value = true
    vipCatalogErrorMessage.value = null
    scoreCatalogErrorMessage.value = null
    // The generation is captured before any suspension and rechecked after each response, so a
    // newer generation makes this request's results be ignored.
    val requestGeneration = catalogGeneration.value
    scope.launch {
        try {
            when (val result = paymentOrderService.getVipPriceList()) {
                is AppResult.Success -> {
                    if (requestGeneration != catalogGeneration.value) {
                        return@launch
                    }
                    vipPrices.value = result.data
                    // Keeps the previous selection if that id is still listed, otherwise picks the
                    // first entry; an empty list leaves it null.
                    selectedVipPriceId.value = selectedVipPriceId.value
                        ?.takeIf { selectedId -> result.data.any { it.id == selectedId } }
                        ?: result.data.firstOrNull()?.id
                }
                is AppResult.Error -> {
                    if (requestGeneration != catalogGeneration.value) {
                        return@launch
                    }
                    vipCatalogErrorMessage.value = "获取会员套餐失败，请稍后重试"
                }
            }

            // Runs after the VIP request finishes, even if that request failed.
            when (val result = paymentOrderService.getScorePriceList()) {
                is AppResult.Success -> {
                    if (requestGeneration != catalogGeneration.value) {
                        return@launch
                    }
                    scorePrices.value = result.data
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

            // If both failed, only one warning is shown, and the score error takes precedence.
            val hasError = scoreCatalogErrorMessage.value ?: vipCatalogErrorMessage.value
            if (hasError != null) {
                messageHostState.showMessage(hasError, AppMessageType.Warning)
            }
        } finally {
            // Only a request whose generation is still current clears the loading flag; a
            // superseded one leaves the flag as it is.
            if (requestGeneration == catalogGeneration.value) {
                catalogLoading.value = false
            }
        }
    }
}
