/*
 * Identifiers and signed data from one Apple purchase, passed to
 * BillingGateway.verifyApplePurchase along with a token.
 */
package com.ixlatia.txgj.pc.core.network

data class ApplePurchaseTransaction(
    val productId: String,
    val transactionId: String,
    val originalTransactionId: String,
    val signedTransactionInfo: String,
    val appAccountToken: String
)
