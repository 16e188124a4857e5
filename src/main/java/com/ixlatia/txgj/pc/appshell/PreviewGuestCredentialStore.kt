/*
 * Credential store holding nothing: reads yield null, clearing always reports complete, and saving
 * throws, so credentials are never kept.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.core.session.CredentialClearResult
import com.ixlatia.txgj.pc.core.session.CredentialStore
import com.ixlatia.txgj.pc.core.session.StoredCredentials

internal object PreviewGuestCredentialStore : CredentialStore {
    override suspend fun read() = null

    override suspend fun save(credentials: StoredCredentials) {
        error("本地 UI 预览仅支持游客会话，不保存登录凭据")
    }

    override suspend fun clear() = CredentialClearResult.Complete
}
