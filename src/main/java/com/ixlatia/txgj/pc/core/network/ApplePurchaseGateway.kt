/*
 * Apple in-app purchase calls: look up display prices by product id, purchase, and restore.
 */
package com.ixlatia.txgj.pc.core.network

interface ApplePurchaseGateway {
    suspend fun displayPrices(productIds: List<String>): Map<String, String>

    suspend fun purchase(productId: String): AppResult<Boolean>

    suspend fun restore(): AppResult<Boolean>
}
