/*
 * Shared login helpers: one reports a successful login, with a warning when credentials cannot be
 * stored, and one maps a WeChat QR error's text to the action the panel should take.
 */
package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun AppMessageHostState.notifyLoginSuccess(
    loginService: LoginService,
    actionScope: CoroutineScope,
    onLoginSuccess: () -> Unit,
    successMessage: String = "登录成功",
) {
    // Read before the callback runs, so whatever onLoginSuccess changes cannot affect which
    // message is shown.
    val canPersist = loginService.isCredentialPersistenceAvailable
    onLoginSuccess()
    // The message is launched in actionScope after the callback has already run, so it can outlive
    // the panel when the caller passes a longer-lived scope.
    actionScope.launch {
        if (canPersist) {
            showMessage(successMessage, AppMessageType.Success)
        } else {
            showMessage(
                message = "$successMessage，当前设备无法记住登录，关闭应用后需重新登录",
                type = AppMessageType.Warning,
            )
        }
    }
}

internal fun AppResult.Error.weChatQrCodeErrorAction(): WeChatQrCodeErrorAction =
    when {
        errorMessage().contains("已取消微信登录") -> WeChatQrCodeErrorAction.RefreshWithMessage
        errorMessage().contains("二维码已过期") -> WeChatQrCodeErrorAction.RefreshSilently
        else -> WeChatQrCodeErrorAction.ShowError
    }
