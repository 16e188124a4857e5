/*
 * Holds one account cancellation's state; by default nothing is marked submitted and every cleanup
 * step remains.
 */
package com.ixlatia.txgj.pc.core.session

data class PendingAccountCancellation(
  val ownerUserId: Long,
  val tokenFingerprint: String,
  val phase: AccountCancellationPhase,
  val requestMayHaveBeenSubmitted: Boolean = false,
  val remainingSteps: Set<AccountCleanupStep> = AccountCleanupStep.entries.toSet(),
)
