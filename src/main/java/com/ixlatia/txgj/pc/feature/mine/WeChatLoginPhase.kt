/*
 * Lists the steps of a QR-code login, from idle through scanning to confirmation.
 */
package com.ixlatia.txgj.pc.feature.mine

internal sealed interface WeChatLoginPhase {
    data object Idle : WeChatLoginPhase
    data object LoadingQrCode : WeChatLoginPhase
    data object Ready : WeChatLoginPhase
    data object Scanned : WeChatLoginPhase
    data object ConfirmingLogin : WeChatLoginPhase
}
