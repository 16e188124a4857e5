/*
 * Suspending persistence contract for login credentials; blockRestore defaults to doing nothing.
 */
package com.ixlatia.txgj.pc.core.session

interface CredentialStore {
    suspend fun save(credentials: StoredCredentials)
    suspend fun read(): StoredCredentials?
    suspend fun blockRestore() {}
    suspend fun clear(): CredentialClearResult
}
