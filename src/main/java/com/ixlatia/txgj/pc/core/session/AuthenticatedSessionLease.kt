package com.ixlatia.txgj.pc.core.session

/** 已认证账号会话的身份。 */
data class AuthenticatedSessionLease(
    val ownerUserId: Long,
    internal val token: String,
    internal val sessionGeneration: Long
)
