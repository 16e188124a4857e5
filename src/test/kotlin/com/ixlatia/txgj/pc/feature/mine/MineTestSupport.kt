package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.material3.SnackbarHostState
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.CredentialClearResult
import com.ixlatia.txgj.pc.core.session.CredentialStore
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.session.StoredCredentials
import com.ixlatia.txgj.pc.foundation.network.KtorGatewayBundle
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import javax.imageio.ImageIO
import kotlin.test.assertIs
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** Keeps the token in memory for the test's lifetime. */
internal class MemoryCredentialStore : CredentialStore {
    private var stored: StoredCredentials? = null
    override suspend fun save(credentials: StoredCredentials) {
        stored = credentials
    }
    override suspend fun read(): StoredCredentials? = stored
    /**
     * Clearing always reports Complete, because there is no storage that could fail.
     */
    override suspend fun clear(): CredentialClearResult {
        stored = null
        return CredentialClearResult.Complete
    }
}

/**
 * The account services wired as AppContainer wires them, with the program's server addresses
 * pointed at the stand-in at [baseUrl].
 */
internal class StandInAccount(val baseUrl: String) : AutoCloseable {
    private val addressKeys = listOf("txgj.server.bus", "txgj.server.files", "txgj.server.wechat")

    /**
     * Kotlin runs initializers in declaration order, so the properties are already set when the
     * gateway bundle below is built.
     */
    init {
        addressKeys.forEach { System.setProperty(it, baseUrl) }
    }

    val sessionService = SessionService(credentialStore = MemoryCredentialStore(), backgroundSession = false)
    /**
     * The provider reads the session's current token on each call, so requests made after sign-in
     * carry the new token without rebuilding the bundle.
     */
    val gateways = KtorGatewayBundle(tokenProvider = { sessionService.observeSession().value.token })
    val scoreService = ScoreService(sessionService = sessionService, accountGateway = gateways, billingGateway = gateways)
    val loginService = LoginService(
        authGateway = gateways,
        accountGateway = gateways,
        sessionService = sessionService,
        scoreService = scoreService,
    )
    /**
     * No Apple gateway is given here; tests that need the store path build their own service.
     */
    val paymentOrderService = PaymentOrderService(billingGateway = gateways, applePurchaseGateway = null)

    /** Signs in the way a user does with the QR tab: the phone requests the address the QR code shows. */
    suspend fun loginByQr() {
        // Creates a WeChat QR login request; the assertion fails the test unless the server
        // answers with success.
        val request = assertIs<AppResult.Success<com.ixlatia.txgj.pc.core.session.WeChatLoginRequest>>(
            loginService.createWeChatLoginRequest(),
        ).data
        get(decodeQr(request.qrCodeImageBytes))
        // The confirmation wait must succeed before the login status is awaited; the empty lambda
        // ignores its progress callback.
        assertIs<AppResult.Success<Unit>>(loginService.waitForWeChatQrCodeConfirmation(request) {})
        assertIs<AppResult.Success<*>>(loginService.waitForWeChatLoginStatus(request))
    }

    /** Test-only call of the stand-in: sets the user's score, which adds one score-flow entry. */
    fun setScore(userId: Long, score: Int) {
        // The path is appended to baseUrl as it is, so baseUrl must end with a slash for this
        // address to be valid.
        post("stub/test/usage", "userId=$userId&score=$score")
    }

    /**
     * Takes an absolute URL, such as the one decoded from the QR code, unlike post, which joins a
     * path to baseUrl.
     */
    fun get(url: String): String = send(HttpRequest.newBuilder(URI(url)).GET().build())

    private fun post(path: String, form: String): String = send(
        HttpRequest.newBuilder(URI(baseUrl + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build(),
    )

    /**
     * A new client is built for each call, and the body is returned whatever the status code.
     */
    private fun send(request: HttpRequest): String =
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()

    override fun close() {
        gateways.close()
        addressKeys.forEach(System::clearProperty)
    }
}

/**
 * Reads the PNG, copies its pixels row by row (scan size = width) into a luminance source and
 * decodes that as a QR code. The PURE_BARCODE hint tells the reader the image holds only the code.
 * ImageIO.read returns null for unreadable data, which then fails at the width access.
 */
internal fun decodeQr(png: ByteArray): String {
    val image = ImageIO.read(ByteArrayInputStream(png))
    val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
    val source = RGBLuminanceSource(image.width, image.height, pixels)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
}

/** A message host whose messages are never shown; showMessage then suspends, as with no snackbar on screen. */
internal fun silentMessageHost() = AppMessageHostState(SnackbarHostState())

/**
 * Polls the condition every 10 ms for up to 15 s. withTimeout throws its own timeout exception, so
 * the what message appears only if the final check finds the condition false again.
 */
internal suspend fun awaitUntil(what: String, condition: () -> Boolean) {
    withTimeout(15_000) {
        while (!condition()) delay(10)
    }
    check(condition()) { what }
}
