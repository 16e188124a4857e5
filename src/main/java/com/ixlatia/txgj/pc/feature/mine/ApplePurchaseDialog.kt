/*
 * Shows a dialog for buying a VIP or score item through the Apple account flow, or for restoring
 * pending purchases, via PaymentOrderService. Both buttons call perform, which sets a busy flag,
 * launches a coroutine in the composition scope and turns the AppResult into a message shown under
 * the buttons. A confirmed result also calls the latest onPaymentSuccess.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.ui.components.AppDialog
import kotlinx.coroutines.launch

@Composable
fun ApplePurchaseDialog(
    target: MinePurchaseTarget,
    service: PaymentOrderService,
    onPaymentSuccess: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both states are keyed on target, so switching to another target starts with idle buttons and
    // no message.
    val busy = remember(target) { mutableStateOf(false) }
    val message = remember(target) { mutableStateOf<String?>(null) }
    // The coroutine reads this wrapper, so a request that finishes after recomposition still calls
    // the newest callback.
    val onSuccess by rememberUpdatedState(onPaymentSuccess)

    // Starts a purchase or a restore; ignored while another request is still running.
    fun perform(restore: Boolean) {
        if (busy.value) return
        busy.value = true
        message.value = null
        scope.launch {
            try {
                // Both branches read price.appleProductId; a null id becomes an empty string and
                // is still passed to purchaseWithApple.
                val productId = when (target) {
                    is MinePurchaseTarget.Vip -> target.price.appleProductId
                    is MinePurchaseTarget.Score -> target.price.appleProductId
                }.orEmpty()
                val result = if (restore) {
                    service.restoreApplePurchases()
                } else {
                    service.purchaseWithApple(productId)
                }
                when (result) {
                    is AppResult.Success -> if (result.data) {
                        message.value = "购买已确认，权益已同步。"
                        onSuccess()
                    } else {
                        message.value = if (restore) "没有可恢复或待确认的购买。" else "已取消购买。"
                    }
                    is AppResult.Error -> message.value = result.message
                }
            } finally {
                // Clearing busy in finally re-enables the buttons even if the service call throws
                // or the scope is cancelled.
                busy.value = false
            }
        }
    }

    // visible is fixed at true, so the dialog only closes when the caller stops composing it after
    // onDismiss; the confirm button also calls onDismiss.
    AppDialog(
        visible = true,
        onDismiss = onDismiss,
        title = target.title,
        message = "通过 Apple 账户购买，完成后同步会员与积分。",
        confirmText = "关闭",
        dismissText = null,
        content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(target.amountText, style = MaterialTheme.typography.titleLarge)
                // Disabling while busy hides the buttons from repeat taps; perform's own busy
                // check still guards calls that get through.
                Button(onClick = { perform(false) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) {
                    Text(if (busy.value) "正在处理购买" else "使用 Apple 账户购买")
                }
                OutlinedButton(onClick = { perform(true) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) {
                    Text("恢复待确认购买")
                }
                if (busy.value) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
                }
                message.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        onConfirm = onDismiss,
    )
}
