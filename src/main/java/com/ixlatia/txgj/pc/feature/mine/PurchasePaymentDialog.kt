/*
 * Shows the purchase dialog for a MinePurchaseTarget and drives it from a payment session. When
 * the service uses the Apple store, it hands everything to ApplePurchaseDialog. Otherwise it
 * remembers a PaymentSessionCoordinator tied to the composition's coroutine scope and renders the
 * coordinator's uiState as a phase-specific AppDialog. Button clicks flow back as
 * PaymentSessionIntent values through coordinator::dispatch, and new state returns through
 * uiState. The coordinator is disposed when the dialog leaves composition or when its remember
 * keys change.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.ui.components.AppDialog

@Composable
fun PurchasePaymentDialog(
    target: MinePurchaseTarget,
    paymentOrderService: PaymentOrderService,
    onPaymentSuccess: () -> Unit,
    onContactSupport: () -> Unit,
    onDismiss: () -> Unit
) {
    // In the Apple case no coordinator is created here, and the return stops the desktop flow
    // below from running.
    if (paymentOrderService.usesAppleStore) {
        ApplePurchaseDialog(target, paymentOrderService, onPaymentSuccess, onDismiss)
        return
    }

    val scope = rememberCoroutineScope()
    // The coordinator is kept by remember and is not rebuilt when onPaymentSuccess changes. Its
    // lambda reads this updated state, so it calls the caller's latest callback rather than the
    // one captured at creation.
    val latestOnPaymentSuccess by rememberUpdatedState(onPaymentSuccess)
    // A change to target, paymentOrderService or scope builds a fresh coordinator. The
    // DisposableEffect below then disposes the previous one.
    val coordinator = remember(target, paymentOrderService, scope) {
        PaymentSessionCoordinator(
            target = target,
            paymentOrderService = paymentOrderService,
            pageLauncher = DesktopPaymentPageLauncher,
            coroutineScope = scope,
            onPaymentSuccess = { latestOnPaymentSuccess() }
        )
    }
    // Keyed on the coordinator instance, onDispose runs in two cases: for the old instance when
    // the keys above replace it, and for the current one when the dialog leaves composition.
    DisposableEffect(coordinator) {
        onDispose { coordinator.dispose() }
    }
    // The state is read once per composition, so every branch below renders from the same value.
    val state = coordinator.uiState

    PurchasePaymentDialogContent(
        target = target,
        state = state,
        onIntent = coordinator::dispatch,
        onContactSupport = onContactSupport,
        onDismiss = onDismiss
    )
}

@Composable
private fun PurchasePaymentDialogContent(
    target: MinePurchaseTarget,
    state: PaymentSessionState,
    onIntent: (PaymentSessionIntent) -> Unit,
    onContactSupport: () -> Unit,
    onDismiss: () -> Unit
) {
    // Binding the phase to a val lets the Creating and Awaiting branches smart-cast and read
    // channel and qrContent.
    when (val phase = state.phase) {
        // This phase has no confirm button (confirmText is null). Closing only calls onDismiss and
        // sends nothing to the coordinator.
        PaymentSessionPhase.Selecting -> AppDialog(
            visible = true,
            title = target.title,
            message = "请选择支付方式。下单后会自动查询支付结果并同步会员与积分。",
            confirmText = null,
            dismissText = "关闭",
            onDismiss = onDismiss,
            onConfirm = onDismiss
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PaymentAmount(target.amountText)
                // Each button dispatches CreateOrder with its channel. The dialog changes only
                // when the coordinator's state comes back with a new phase.
                Button(
                    onClick = { onIntent(PaymentSessionIntent.CreateOrder(PaymentChannel.WeChat)) },
                    modifier = Modifier.fillMaxWidth().height(44.dp)
                ) {
                    Icon(Icons.Outlined.QrCode2, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text(text = "微信支付", modifier = Modifier.padding(start = 8.dp))
                }
                OutlinedButton(
                    onClick = { onIntent(PaymentSessionIntent.CreateOrder(PaymentChannel.Alipay)) },
                    modifier = Modifier.fillMaxWidth().height(44.dp)
                ) {
                    Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text(text = "支付宝支付", modifier = Modifier.padding(start = 8.dp))
                }
                // In this phase, any inline message from the coordinator appears between the
                // payment buttons and the support button.
                PaymentInlineMessage(state.inlineMessage)
                ContactPaymentSupport(onContactSupport)
            }
        }

        is PaymentSessionPhase.Creating -> AppDialog(
            visible = true,
            title = target.title,
            message = "正在创建${phase.channel.label}订单，请稍候。",
            confirmText = "取消",
            dismissText = null,
            onDismiss = onDismiss,
            onConfirm = onDismiss
        ) {
            // The "取消" button and dismissal both call onDismiss, not an intent. Stopping the order
            // therefore depends on the caller removing the dialog, which triggers dispose.
            CircularProgressIndicator()
        }

        is PaymentSessionPhase.Awaiting -> AppDialog(
            visible = true,
            title = target.title,
            message = "支付成功后会自动同步服务端权益。",
            confirmText = "暂时关闭",
            dismissText = null,
            onDismiss = onDismiss,
            onConfirm = onDismiss
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                PaymentAmount(target.amountText)
                // WeChat gets a QR code. Every other channel gets the browser text and a button to
                // reopen the payment page.
                if (phase.channel == PaymentChannel.WeChat) {
                    // A null qrContent is passed on as an empty string instead of skipping the QR
                    // composable.
                    PaymentQrCode(
                        content = phase.qrContent.orEmpty(),
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .size(220.dp)
                    )
                    Text(
                        text = "请使用微信扫描二维码完成支付。",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text(
                        text = "已在系统浏览器打开支付宝支付页。完成后返回应用确认状态。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // This button sends ReopenAlipayPage to the coordinator and does not touch the
                    // phase shown here.
                    OutlinedButton(
                        onClick = { onIntent(PaymentSessionIntent.ReopenAlipayPage) },
                        modifier = Modifier.fillMaxWidth().height(40.dp)
                    ) {
                        Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text(text = "重新打开支付页", modifier = Modifier.padding(start = 8.dp))
                    }
                }
                // While statusChecking is true, the button is disabled and a small spinner
                // replaces its icon. Further taps cannot send repeated RefreshStatus intents
                // during a check.
                OutlinedButton(
                    onClick = { onIntent(PaymentSessionIntent.RefreshStatus) },
                    enabled = !state.statusChecking,
                    modifier = Modifier.fillMaxWidth().height(40.dp)
                ) {
                    if (state.statusChecking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                    Text(text = "刷新支付状态", modifier = Modifier.padding(start = 8.dp))
                }
                PaymentInlineMessage(state.inlineMessage)
                ContactPaymentSupport(onContactSupport)
            }
        }

        // The Paid dialog has a fixed title instead of target.title and no content block. Its only
        // action is onDismiss.
        PaymentSessionPhase.Paid -> AppDialog(
            visible = true,
            title = "支付成功",
            message = "会员与积分正在同步。",
            confirmText = "完成",
            dismissText = null,
            onDismiss = onDismiss,
            onConfirm = onDismiss
        )
    }
}

@Composable
private fun PaymentAmount(amount: String) {
    // amountText is shown exactly as the target supplies it, with no formatting here.
    Text(
        text = amount,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge
    )
}

@Composable
private fun PaymentInlineMessage(message: String?) {
    // A null or blank message renders nothing. The polite live region lets accessibility services
    // announce a new message without interrupting current speech.
    message?.takeIf { it.isNotBlank() }?.let {
        Text(
            text = it,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun ContactPaymentSupport(onContactSupport: () -> Unit) {
    // The same support button appears in both the Selecting and Awaiting phases. It forwards
    // straight to the caller's onContactSupport.
    OutlinedButton(
        onClick = onContactSupport,
        modifier = Modifier.fillMaxWidth().height(40.dp)
    ) {
        Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null, modifier = Modifier.size(18.dp))
        Text(text = "获取凭证联系客服处理", modifier = Modifier.padding(start = 8.dp))
    }
}
