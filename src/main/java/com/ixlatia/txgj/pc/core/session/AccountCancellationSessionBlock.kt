package com.ixlatia.txgj.pc.core.session

/** 注销阻断结果。 */
internal data class AccountCancellationSessionBlock(
    val matched: Boolean,
    private val credentialBlockFailure: Exception? = null,
    val credentialWasReplacedByAnotherSession: Boolean = false
)
