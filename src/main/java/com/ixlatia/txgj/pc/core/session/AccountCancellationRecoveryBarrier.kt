/*
 * Carries an optional owner id, an optional token fingerprint and a flag for hiding a matching
 * restored session.
 */
package com.ixlatia.txgj.pc.core.session

internal data class AccountCancellationRecoveryBarrier(
    val ownerUserId: Long?,
    val tokenFingerprint: String?,
    val hideMatchingRestoredSession: Boolean
)
