/*
 * Stores the arguments for requestApplicationExit and, when invoked as a plain () -> Unit, calls
 * it with the same exit callback, initializing state and token.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class RequestApplicationExitAction2(
    private val onExitApplication: () -> Unit,
    private val initializing: State<Boolean>,
    private val exitRequestToken: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        com.ixlatia.txgj.pc.requestApplicationExit(onExitApplication, initializing, exitRequestToken)
    }
}
