/*
 * Describes the outcome of clearing stored credentials, with an optional cleanup error.
 */
package com.ixlatia.txgj.pc.core.session

data class CredentialClearResult(
    val restorationReliablyBlocked: Boolean,
    val fullyCleared: Boolean,
    val cleanupFailure: Exception? = null
) {
    init {
        // A full clear implies restore is blocked, so fullyCleared=true with
        // restorationReliablyBlocked=false throws IllegalArgumentException.
        require(!fullyCleared || restorationReliablyBlocked) {
            "已清空凭据时必须同时确认不会恢复旧会话"
        }
    }

    companion object {
        val Complete = CredentialClearResult(
            restorationReliablyBlocked = true,
            fullyCleared = true
        )
    }
}
