/*
 * Bundles the login, session, score, payment-order and account-cancellation services into one
 * value; being a data class, equality and copy cover all five.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.AccountCancellationService
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionService

data class MineDependencies(
    val loginService: LoginService,
    val sessionService: SessionService,
    val scoreService: ScoreService,
    val paymentOrderService: PaymentOrderService,
    val accountCancellationService: AccountCancellationService
)
