/*
 * Adapts an AppContainerOwner to Compose's DisposableEffectResult, so disposing the effect closes
 * that owner.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.DisposableEffectResult
import com.ixlatia.txgj.pc.appshell.AppContainerOwner

class AppContainerOwnerDisposable(
    private val owner: AppContainerOwner,
) : DisposableEffectResult {
    override fun dispose() {
        owner.close()
    }
}
