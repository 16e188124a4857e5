package com.ixlatia.txgj.pc.foundation.security

/** 安全凭据存储失败时抛出的异常。 */
internal class SecureCredentialStorageException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
