/*
 * Account operations keyed by a token string, each returning an AppResult of success or coded
 * error.
 */
package com.ixlatia.txgj.pc.core.network

interface AccountGateway {
    suspend fun getCurrentUser(token: String): AppResult<UserBean>
    suspend fun getUserUsage(token: String): AppResult<UserUsageBean>
    suspend fun cancelAccount(token: String): AppResult<Unit>
}
