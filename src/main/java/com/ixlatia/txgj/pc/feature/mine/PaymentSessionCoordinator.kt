/*
 * Runs one purchase attempt for a fixed target. It creates a WeChat or Alipay order, enters an
 * awaiting phase with background polling, and accepts manual status checks until the order is
 * paid. All progress is published through the Compose-observable uiState. Work runs in jobs
 * launched in the caller's scope, which dispose cancels. onPaymentSuccess fires at most once for
 * the coordinator's lifetime.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.network.PaymentProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Maps the target to the product type that the order and status endpoints expect.
 */
private val MinePurchaseTarget.paymentProduct: PaymentProduct
    get() = when (this) {
        is MinePurchaseTarget.Vip -> PaymentProduct.Vip
        is MinePurchaseTarget.Score -> PaymentProduct.Score
    }

private val MinePurchaseTarget.priceId: Int
    get() = when (this) {
        is MinePurchaseTarget.Vip -> price.id
        is MinePurchaseTarget.Score -> price.id
    }

internal class PaymentSessionCoordinator(
    private val target: MinePurchaseTarget,
    private val paymentOrderService: PaymentOrderService,
    private val pageLauncher: PaymentPageLauncher,
    private val coroutineScope: CoroutineScope,
    private val onPaymentSuccess: () -> Unit,
) {
    /**
     * Phase changes build a fresh state, which drops old messages and flags. Updates within a
     * phase use copy.
     */
    var uiState by mutableStateOf(PaymentSessionState())
        private set

    private var createOrderJob: Job? = null
    private var pollingJob: Job? = null
    private var manualStatusJob: Job? = null
    /**
     * Never reset, so a later order in the same coordinator cannot fire the success callback
     * again.
     */
    private var paymentSuccessDelivered = false

    fun dispatch(intent: PaymentSessionIntent) {
        when (intent) {
            is PaymentSessionIntent.CreateOrder -> createOrder(intent.channel)
            PaymentSessionIntent.RefreshStatus -> refreshPaymentStatus()
            PaymentSessionIntent.ReopenAlipayPage -> reopenAlipayPage()
        }
    }

    fun dispose() {
        createOrderJob?.cancel()
        pollingJob?.cancel()
        manualStatusJob?.cancel()
    }

    private fun createOrder(channel: PaymentChannel) {
        // Ignores repeat taps while an order is being created. From any other phase, a new order
        // cancels all running work and starts from a clean state.
        if (uiState.phase is PaymentSessionPhase.Creating) return

        createOrderJob?.cancel()
        pollingJob?.cancel()
        manualStatusJob?.cancel()
        uiState = PaymentSessionState(
            phase = PaymentSessionPhase.Creating(channel),
        )

        createOrderJob = coroutineScope.launch {
            when (channel) {
                PaymentChannel.WeChat -> createWeChatOrder()
                PaymentChannel.Alipay -> createAlipayOrder()
            }
        }
    }

    private suspend fun createWeChatOrder() {
        when (
            val result = paymentOrderService.createWeChatNativeOrder(
                target.paymentProduct,
                target.priceId,
            )
        ) {
            is AppResult.Success -> beginAwaiting(
                PaymentSessionPhase.Awaiting(
                    channel = PaymentChannel.WeChat,
                    orderId = result.data.orderId,
                    qrContent = result.data.codeUrl,
                )
            )

            is AppResult.Error -> returnToSelection(result.message)
        }
    }

    private suspend fun createAlipayOrder() {
        when (
            val result = paymentOrderService.createAlipayPageOrder(
                target.paymentProduct,
                target.priceId,
            )
        ) {
            is AppResult.Success -> {
                // A failure to open the page does not abort the flow. The order is still awaited,
                // with the error shown inline, and the page can be reopened later.
                val launchError = pageLauncher.openHtmlForm(result.data.formHtml).exceptionOrNull()
                beginAwaiting(
                    PaymentSessionPhase.Awaiting(
                        channel = PaymentChannel.Alipay,
                        orderId = result.data.orderId,
                        alipayFormHtml = result.data.formHtml,
                    ),
                    inlineMessage = launchError?.message,
                )
            }

            is AppResult.Error -> returnToSelection(result.message)
        }
    }

    private fun beginAwaiting(
        awaitingPhase: PaymentSessionPhase.Awaiting,
        inlineMessage: String? = null,
    ) {
        uiState = PaymentSessionState(
            phase = awaitingPhase,
            inlineMessage = inlineMessage,
        )

        // Cancels polling from any previous awaiting phase before starting a new one.
        pollingJob?.cancel()
        pollingJob = coroutineScope.launch {
            // Poll every 2 seconds, at most 150 times, until the order is paid.
            repeat(150) {
                delay(2_000)
                // Returns false while a manual check is in flight, so that tick is skipped but
                // still counts toward the 150.
                if (checkPaymentStatus(awaitingPhase, showPendingMessage = false)) return@launch
            }
            // Equality with the captured phase means no new order or payment has replaced it, so
            // the message goes to the order that was actually polled.
            if (uiState.phase == awaitingPhase) {
                uiState = uiState.copy(
                    inlineMessage = "\u81ea\u52a8\u67e5\u8be2\u5df2\u6682\u505c\uff0c\u53ef\u70b9\u51fb\u5237\u65b0\u7ee7\u7eed\u786e\u8ba4\u652f\u4ed8\u72b6\u6001\u3002",
                )
            }
        }
    }

    private fun refreshPaymentStatus() {
        val awaitingPhase = uiState.phase as? PaymentSessionPhase.Awaiting ?: return
        // One status request at a time; a tap during a polling check does nothing.
        if (uiState.statusChecking) return

        manualStatusJob?.cancel()
        manualStatusJob = coroutineScope.launch {
            checkPaymentStatus(awaitingPhase, showPendingMessage = true)
        }
    }

    private suspend fun checkPaymentStatus(
        awaitingPhase: PaymentSessionPhase.Awaiting,
        showPendingMessage: Boolean,
    ): Boolean {
        // Also rejects a check for a phase that has already been replaced, such as a stale poll
        // after a new order.
        if (uiState.statusChecking || uiState.phase != awaitingPhase) return false

        uiState = uiState.copy(
            statusChecking = true,
        )

        try {
            when (val result = paymentOrderService.getPaymentStatus(target.paymentProduct, awaitingPhase.orderId)) {
                is AppResult.Success -> {
                    if (result.data.isPaid) {
                        deliverPaymentSuccess()
                        return true
                    }

                    if (showPendingMessage) {
                        uiState = uiState.copy(
                            inlineMessage = "\u6682\u672a\u68c0\u6d4b\u5230\u652f\u4ed8\u6210\u529f\uff0c\u8bf7\u5b8c\u6210\u652f\u4ed8\u540e\u518d\u5237\u65b0\u3002",
                        )
                    }
                }

                is AppResult.Error -> uiState = uiState.copy(inlineMessage = result.message)
            }
            return false
        } finally {
            // Once the phase has left Awaiting, the state was rebuilt by deliverPaymentSuccess or
            // createOrder and is not touched here.
            if (uiState.phase is PaymentSessionPhase.Awaiting) {
                uiState = uiState.copy(statusChecking = false)
            }
        }
    }

    private fun reopenAlipayPage() {
        val awaitingPhase = uiState.phase as? PaymentSessionPhase.Awaiting ?: return
        coroutineScope.launch {
            // A WeChat phase has no form HTML, so the launcher would receive an empty string.
            val result = pageLauncher.openHtmlForm(awaitingPhase.alipayFormHtml.orEmpty())
            // On success the message becomes null, which clears any earlier launch error.
            uiState = uiState.copy(inlineMessage = result.exceptionOrNull()?.message)
        }
    }

    private fun deliverPaymentSuccess() {
        if (paymentSuccessDelivered) return
        paymentSuccessDelivered = true
        // State switches to Paid before the callback runs, so the callback sees the final phase.
        uiState = PaymentSessionState(phase = PaymentSessionPhase.Paid)
        onPaymentSuccess()
    }

    private fun returnToSelection(message: String?) {
        uiState = PaymentSessionState(
            phase = PaymentSessionPhase.Selecting,
            inlineMessage = message,
        )
    }
}
