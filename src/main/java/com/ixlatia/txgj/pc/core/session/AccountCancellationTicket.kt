package com.ixlatia.txgj.pc.core.session

/** 账号注销确认令牌。 */
internal data class AccountCancellationTicket(
    val ownerUserId: Long,
    val token: String,
    internal val sessionGeneration: Long,
    internal val wasRequiringValidation: Boolean
)
