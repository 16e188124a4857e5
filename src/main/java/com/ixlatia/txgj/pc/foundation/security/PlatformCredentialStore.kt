/*
 * Makes the internal file store available as a public class, with each instance owning its own
 * delegate on the default security directory. Instances still share one lock file, so overlapping
 * calls fail rather than wait.
 */
package com.ixlatia.txgj.pc.foundation.security

import com.ixlatia.txgj.pc.core.session.CredentialClearResult
import com.ixlatia.txgj.pc.core.session.CredentialStore
import com.ixlatia.txgj.pc.core.session.StoredCredentials

/** 所有调用均委托给本地文件实现。 */
class PlatformCredentialStore : CredentialStore {
    private val delegate: CredentialStore = LocalFileCredentialStore()

    override suspend fun save(credentials: StoredCredentials) {
        delegate.save(credentials)
    }

    override suspend fun read(): StoredCredentials? = delegate.read()

    override suspend fun blockRestore() {
        delegate.blockRestore()
    }

    override suspend fun clear(): CredentialClearResult = delegate.clear()
}
