/*
 * Implements Apple in-app purchases on top of MacAppStoreBridge: prices, purchases, restores, and
 * a background loop that reconciles pending transactions every 30 seconds while a user is logged
 * in. Purchase and reconcile first resolve the current account and its appAccountToken, send a
 * store action, and pass the returned transactions to deliver. deliver verifies each transaction
 * with the billing backend, finishes it in the store and applies usage, all under one mutex.
 * Public purchase calls run through guarded, which turns failures into error results but lets
 * cancellation through, and close stops the background loop.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.core.network.AccountGateway
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.ApplePurchaseGateway
import com.ixlatia.txgj.pc.core.network.ApplePurchaseTransaction
import com.ixlatia.txgj.pc.core.network.BillingGateway
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.SessionService
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MacAppStorePurchaseService(
    private val billingGateway: BillingGateway,
    private val accountGateway: AccountGateway,
    private val sessionService: SessionService,
    private val scoreService: ScoreService
) : ApplePurchaseGateway, AutoCloseable {
    /**
     * userId and token come from the session lease; appAccountToken is held in canonical lowercase
     * UUID form.
     */
    private data class PurchaseAccount(
        val userId: Long,
        val token: String,
        val appAccountToken: String
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes deliver, so the polling loop and a user-started purchase or restore never verify
     * and finish transactions at the same time.
     */
    private val transactionMutex = Mutex()

    init {
        scope.launch {
            // collectLatest cancels the running poll loop whenever the session changes, so a
            // logout or a switch of user stops the previous loop.
            sessionService.observeSession().collectLatest { session ->
                if (!session.isLoggedIn) return@collectLatest
                // While logged in, poll for pending transactions every 30 seconds.
                while (isActive) {
                    try {
                        reconcile("pending")
                    } catch (error: Exception) {
                        // Other errors are dropped so polling continues; cancellation is rethrown
                        // so collectLatest can stop the loop.
                        if (error is CancellationException) throw error
                    }
                    delay(30_000L)
                }
            }
        }
    }

    override suspend fun displayPrices(productIds: List<String>): Map<String, String> {
        // Returns early without calling the store.
        if (productIds.isEmpty()) return emptyMap()
        val payload = buildJsonObject {
            // Duplicates are removed first, so ["a","a","b"] sends ["a","b"]; a missing id or
            // price in the reply becomes an empty string.
            put("productIds", JsonArray(productIds.distinct().map(::JsonPrimitive)))
        }
        return MacAppStoreBridge.perform("products", payload)["products"]?.jsonArray.orEmpty().associate {
            val product = it.jsonObject
            string(product, "id") to string(product, "displayPrice")
        }
    }

    override suspend fun purchase(productId: String): AppResult<Boolean> = guarded {
        val account = currentAccount() ?: return@guarded AppResult.Error(-410, "请先登录后再购买")
        if (productId.isBlank()) return@guarded AppResult.Error(-410, "该套餐尚未配置苹果商品")
        val payload = buildJsonObject {
            put("productId", productId)
            put("appAccountToken", account.appAccountToken)
        }
        val result = MacAppStoreBridge.perform("purchase", payload)
        // A "cancelled" status gives Success(false) and "pending" gives error -412 with the native
        // message. Any other status, including none, hands the result to deliver, which reads its
        // transactions.
        when (string(result, "status")) {
            "cancelled" -> AppResult.Success(false)
            "pending" -> AppResult.Error(-412, string(result, "message"))
            else -> deliver(result, account)
        }
    }

    /**
     * Same flow as the background loop, but with the "restore" store action in place of "pending".
     */
    override suspend fun restore(): AppResult<Boolean> = guarded { reconcile("restore") }

    private suspend fun reconcile(action: String): AppResult<Boolean> {
        // With no logged-in account, no store call is made and no error is reported.
        val account = currentAccount() ?: return AppResult.Success(false)
        val payload = buildJsonObject {
            put("appAccountToken", account.appAccountToken)
        }
        return deliver(MacAppStoreBridge.perform(action, payload), account)
    }

    /**
     * The fast path uses the cached user when its id matches the lease owner, its token parses as
     * a UUID, and the lease is still current. Otherwise the user is fetched with the lease token.
     * Parsing and re-printing normalizes the token to lowercase, and an unparsable token counts as
     * missing.
     */
    private suspend fun currentAccount(): PurchaseAccount? {
        val lease = sessionService.captureAuthenticatedSessionLease() ?: return null
        val cachedUser = sessionService.observeSession().value.currentUser
        val cachedToken = cachedUser?.appAccountToken
            ?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
        if (cachedUser?.userId == lease.ownerUserId && cachedToken != null) {
            if (sessionService.isAuthenticatedSessionLeaseCurrent(lease)) {
                return PurchaseAccount(lease.ownerUserId, lease.token, cachedToken)
            }
        }
        val user = (accountGateway.getCurrentUser(lease.token) as? AppResult.Success)?.data
            ?: return null
        val token = user.appAccountToken
            ?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
            ?: return null
        if (user.id != lease.ownerUserId) {
            return null
        }
        // Checked after the network call because the session may have changed while it was
        // awaited.
        if (!sessionService.isAuthenticatedSessionLeaseCurrent(lease)) return null
        return PurchaseAccount(lease.ownerUserId, lease.token, token)
    }

    private suspend fun deliver(
        result: JsonObject,
        account: PurchaseAccount
    ): AppResult<Boolean> = transactionMutex.withLock {
        // Set true once any transaction is delivered; an empty or missing list yields
        // Success(false).
        var fulfilled = false
        result["transactions"]?.jsonArray.orEmpty().forEach { item ->
            val transaction = item.jsonObject
            // One foreign transaction aborts the rest with -413; transactions already delivered in
            // this loop stay finished. Case is ignored because the account token is lowercase.
            if (!string(transaction, "appAccountToken").equals(account.appAccountToken, ignoreCase = true)) {
                return@withLock AppResult.Error(-413, "交易不属于当前登录账号")
            }
            val verification = billingGateway.verifyApplePurchase(
                ApplePurchaseTransaction(
                    productId = string(transaction, "productId"),
                    transactionId = string(transaction, "transactionId"),
                    originalTransactionId = string(transaction, "originalTransactionId"),
                    signedTransactionInfo = string(transaction, "signedTransactionInfo"),
                    appAccountToken = account.appAccountToken
                ),
                account.token
            )
            // A failed verification returns at once, leaving this transaction and all later ones
            // unfinished.
            when (verification) {
                is AppResult.Error -> return@withLock verification
                is AppResult.Success -> {
                    // After the backend accepts the purchase, finishing and applying usage run
                    // even if the caller is cancelled. If finish throws, usage is not applied and
                    // the exception leaves deliver.
                    withContext(NonCancellable) {
                        MacAppStoreBridge.perform(
                            "finish",
                            buildJsonObject {
                                put("transactionId", string(transaction, "transactionId"))
                                put("appAccountToken", account.appAccountToken)
                            }
                        )
                        scoreService.applyUsageForSession(verification.data, account.userId, account.token)
                    }
                    fulfilled = true
                }
            }
        }
        AppResult.Success(fulfilled)
    }

    /**
     * Wraps any failure as error -414, using the exception message when present; cancellation is
     * rethrown.
     */
    private suspend fun guarded(action: suspend () -> AppResult<Boolean>): AppResult<Boolean> {
        return try {
            action()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            AppResult.Error(-414, error.message ?: "苹果购买失败，请重试")
        }
    }

    override fun close() {
        // Cancels only the session-observing loop; calls made by callers run in their own
        // coroutines.
        scope.cancel()
    }
}

// Reads a primitive field as text, empty when missing.
internal fun string(json: JsonObject, key: String): String =
    json[key]?.jsonPrimitive?.contentOrNull.orEmpty()
