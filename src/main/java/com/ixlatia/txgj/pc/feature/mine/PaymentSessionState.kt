/*
 * Payment session state: the phase, starting at Selecting, a status-checking flag, and an optional
 * message.
 */
package com.ixlatia.txgj.pc.feature.mine

internal data class PaymentSessionState(
    val phase: PaymentSessionPhase = PaymentSessionPhase.Selecting,
    val statusChecking: Boolean = false,
    val inlineMessage: String? = null
)
