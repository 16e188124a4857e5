/*
 * Lists two account cancellation phases: RequestSubmitted and ServerConfirmed.
 */
package com.ixlatia.txgj.pc.core.session

enum class AccountCancellationPhase { RequestSubmitted, ServerConfirmed }
