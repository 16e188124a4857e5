/*
 * Vault for systems without secure credential storage: save always throws, read always returns
 * null, clear does nothing.
 */
package com.ixlatia.txgj.pc.foundation.security

import com.ixlatia.txgj.pc.core.session.StoredCredentials

internal object UnsupportedCredentialVault : CredentialVault {
    override fun save(credentials: StoredCredentials) {
        throw SecureCredentialStorageException("当前系统不支持安全凭据存储")
    }

    override fun read(): StoredCredentials? = null

    override fun clear() = Unit
}
