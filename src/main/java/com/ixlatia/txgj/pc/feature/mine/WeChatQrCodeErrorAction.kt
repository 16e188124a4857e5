/*
 * Lists the ways a QR-code error can be handled: refresh quietly, refresh with a message, or show
 * the error.
 */
package com.ixlatia.txgj.pc.feature.mine

internal enum class WeChatQrCodeErrorAction {
    RefreshSilently,
    RefreshWithMessage,
    ShowError
}
