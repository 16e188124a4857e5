/*
 * Wraps a cleanup lambda as a Compose DisposableEffectResult, running it whenever Compose calls
 * dispose().
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.runtime.DisposableEffectResult

// 工作台销毁时执行传入的清理回调。
private class ImageWorkbenchDisposeEffect(
    private val onDisposeEffect: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onDisposeEffect()
    }
}
