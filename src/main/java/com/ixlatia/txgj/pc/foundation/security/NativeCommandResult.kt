package com.ixlatia.txgj.pc.foundation.security

/** Result of a native command; failures report the first non-blank stderr line, cut to 240 characters. */
internal data class NativeCommandResult(
    private val exitCode: Int,
    val standardOutput: String,
    private val standardError: String,
) {
    fun requireSuccess(action: String) {
        if (exitCode == 0) return
        // Lines are trimmed, so whitespace-only lines are skipped; with no usable line the message
        // is the action alone.
        val error = standardError.lineSequence()
            .map(String::trim)
            .firstOrNull { it.isNotEmpty() }
            ?.take(240)
        throw SecureCredentialStorageException(
            if (error == null) action else "$action：$error",
        )
    }
}
