/*
 * In-memory test doubles for the session code. The credential store keeps one value, and its
 * public fields decide what clear and read report. The account gateway returns configured results
 * for usage and cancellation, and records each token passed to cancelAccount so tests can check
 * the calls afterwards.
 */
package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.core.network.AccountGateway
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.UserBean
import com.ixlatia.txgj.pc.core.network.UserUsageBean

/** Keeps credentials in memory; clearResult decides what clear reports. */
internal class FakeCredentialStore(
    var stored: StoredCredentials? = null,
) : CredentialStore {
    var clearResult: CredentialClearResult = CredentialClearResult.Complete
    var restoreBlocked = false

    override suspend fun save(credentials: StoredCredentials) {
        stored = credentials
        restoreBlocked = false
    }

    /**
     * Once restore is blocked, read returns null even though stored still holds the credentials; a
     * later save lifts the block.
     */
    override suspend fun read(): StoredCredentials? = stored.takeUnless { restoreBlocked }

    override suspend fun blockRestore() {
        restoreBlocked = true
    }

    /**
     * The two flags of clearResult act separately: a result that is reliably blocked but not fully
     * cleared keeps stored, yet read then returns null.
     */
    override suspend fun clear(): CredentialClearResult {
        if (clearResult.fullyCleared) stored = null
        if (clearResult.restorationReliablyBlocked) restoreBlocked = true
        return clearResult
    }
}

/** Answers cancelAccount and getUserUsage with the configured results and counts the calls. */
internal class FakeAccountGateway(
    var cancelResult: AppResult<Unit> = AppResult.Success(Unit),
    var usageResult: AppResult<UserUsageBean> = AppResult.Success(UserUsageBean()),
) : AccountGateway {
    val cancelTokens = mutableListOf<String>()

    override suspend fun getCurrentUser(token: String): AppResult<UserBean> = AppResult.Error(-1, "未使用")

    override suspend fun getUserUsage(token: String): AppResult<UserUsageBean> = usageResult

    override suspend fun cancelAccount(token: String): AppResult<Unit> {
        cancelTokens += token
        return cancelResult
    }
}
