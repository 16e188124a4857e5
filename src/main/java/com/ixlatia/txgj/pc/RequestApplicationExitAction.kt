/*
 * Wraps requestApplicationExit in a function object, so each invoke forwards the stored exit
 * callback, initializing state and exit request token unchanged.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class RequestApplicationExitAction(
    private val onExitApplication: () -> Unit,
    private val initializing: State<Boolean>,
    private val exitRequestToken: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        com.ixlatia.txgj.pc.requestApplicationExit(onExitApplication, initializing, exitRequestToken)
    }
}
