/*
 * Wraps a coroutine scope and message host as a String-taking function that forwards each value to
 * copyValue.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import kotlinx.coroutines.CoroutineScope

private class CopyValueRef3(
    private val scope: CoroutineScope,
    private val messageHost: AppMessageHostState,
) : (String) -> Unit {
    override fun invoke(value: String) {
        copyValue(
            scope,
            messageHost,
            value,
        )
    }
}
