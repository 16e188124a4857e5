/*
 * Builds the desktop app's service graph in dependency order and owns the closeable resources
 * created along the way. Each AutoCloseable is added to one list as soon as it exists, so both
 * close and a failed create can release them in reverse order of creation. One SessionService and
 * one gateway bundle are shared by every service, and the bundle fills each gateway role (auth,
 * account, billing, metadata, file transfer, cloud image tasks). If any step in create throws, the
 * resources opened so far are closed, close failures are attached to the original error, and that
 * error is rethrown. A preview environment can substitute the credential store, gateways and
 * cancellation journal.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.image.ImageOutputNamingPolicy
import com.ixlatia.txgj.image.NativeImageEngine
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.AccountCancellationService
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.settings.SettingsLinks
import com.ixlatia.txgj.pc.core.settings.SettingsService
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService
import com.ixlatia.txgj.pc.foundation.config.DesktopDistribution
import com.ixlatia.txgj.pc.foundation.database.DesktopDatabaseFactory
import com.ixlatia.txgj.pc.foundation.database.record.DesktopRecordService
import com.ixlatia.txgj.pc.foundation.network.KtorGatewayBundle
import com.ixlatia.txgj.pc.foundation.platform.DesktopExternalNavigator
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import com.ixlatia.txgj.pc.foundation.platform.DesktopStartupTrace
import com.ixlatia.txgj.pc.foundation.platform.MacAppStoreBridge
import com.ixlatia.txgj.pc.foundation.platform.MacAppStorePurchaseService
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.foundation.preferences.PreferencesAccountCancellationJournal
import com.ixlatia.txgj.pc.foundation.security.PlatformCredentialStore

import kotlinx.coroutines.runBlocking

/** Owns production dependency creation without creating UI app state. */
class AppContainer private constructor(
    val dependencies: AppDependencies,
    private val resources: List<AutoCloseable>
) : AutoCloseable {
    /**
     * Set by the first close so later calls return without closing any resource a second time.
     */
    private var closed = false

    override fun close() {
        if (closed) return
        closed = true
        // With no primary error, a failure while closing is thrown to the caller after every
        // resource has been tried.
        closeResources(resources = resources, primaryError = null)
    }

    companion object {
        /**
         * Each step uses services built before it, and resources are appended in creation order,
         * so a reversed close releases later services before the database and gateways they use.
         */
        fun create(
            appPreferences: AppPreferences,
            preview: LocalUiPreviewEnvironment?
        ): AppContainer {
            DesktopStartupTrace.mark("dependencies_start")
            val resources = mutableListOf<AutoCloseable>()
            try {
                // Blocks the calling thread until the store bridge finishes, and runs only on Mac
                // App Store builds outside preview, before the database is opened.
                if (DesktopDistribution.isMacAppStore && preview == null) {
                    runBlocking { MacAppStoreBridge.perform("restore-scopes") }
                }
                // Registered right away so that a failure in any later step still closes the
                // database.
                val databaseResource = DesktopDatabaseFactory.openDatabase()
                resources += databaseResource
                DesktopStartupTrace.mark("database_ready")
                val credentialStore = preview?.credentialStore ?: PlatformCredentialStore()
                val sessionService = SessionService(
                    credentialStore = credentialStore,
                    backgroundSession = true
                )
                // The token lambda reads the session's current token each time it is called, so
                // requests pick up later logins and logouts instead of a value captured at
                // startup.
                val gateways = preview?.createNetworkGateways()
                    ?: KtorGatewayBundle(tokenProvider = {
                        sessionService.observeSession().value.token
                    })
                // Registered whether the bundle came from the preview or from Ktor, so both are
                // closed the same way.
                resources += gateways
                DesktopStartupTrace.mark("network_ready")
                val scoreService = ScoreService(
                    sessionService = sessionService,
                    accountGateway = gateways,
                    billingGateway = gateways
                )
                // Built only for Mac App Store builds and registered as a resource; other builds
                // pass null to PaymentOrderService.
                val applePurchaseGateway = if (DesktopDistribution.isMacAppStore) {
                    MacAppStorePurchaseService(
                        billingGateway = gateways,
                        accountGateway = gateways,
                        sessionService = sessionService,
                        scoreService = scoreService
                    ).also { resources += it }
                } else null
                val paymentOrderService = PaymentOrderService(
                    billingGateway = gateways,
                    applePurchaseGateway = applePurchaseGateway
                )
                val loginService = LoginService(
                    authGateway = gateways,
                    accountGateway = gateways,
                    sessionService = sessionService,
                    scoreService = scoreService
                )
                val settingsService = SettingsService(
                    metadataGateway = gateways,
                    externalNavigator = DesktopExternalNavigator,
                    appPlatform = DesktopPlatform.current.apiValue,
                    links = SettingsLinks(
                        userAgreementUrl = "https://app.example/terms.html",
                        privacyPolicyUrl = "https://app.example/privacy.html",
                        vipAgreementUrl = "https://app.example/vip-agreement.html",
                        officialWebsiteUrl = "https://app.example/"
                    )
                )
                // Records are scoped by the owner id of the current session: a logged-in session
                // gives its ownerUserId, while a logged-out one gives 0L.
                val recordService = DesktopRecordService(
                    database = databaseResource.database,
                    ownerUserIdProvider = {
                        sessionService.observeSession().value
                            .takeIf { it.isLoggedIn }
                            ?.ownerUserId
                            ?: 0L
                    }
                )
                val imageOutputNamingPolicy = ImageOutputNamingPolicy()
                // The factory runs only when the engine is first needed, so native image loading
                // stays off the startup path; the ready mark is recorded at that later moment.
                val imageWorkbenchExecutionService = ImageWorkbenchExecutionService(
                    imageEngine = DeferredImageEngine {
                        // Native image loading is deferred until first use.
                        NativeImageEngine(outputNamingPolicy = imageOutputNamingPolicy)
                            .also { DesktopStartupTrace.mark("image_engine_ready") }
                    },
                    recordService = recordService,
                    cloudImageTaskGateway = gateways,
                    fileTransferGateway = gateways
                )
                DesktopStartupTrace.mark("image_engine_deferred")
                val accountCancellationJournal = preview?.accountCancellationJournal
                    ?: PreferencesAccountCancellationJournal()
                // Cancellation clears per-user data through callbacks that take an owner id and
                // pass it to the record service and the preferences.
                val accountCancellationService = AccountCancellationService(
                    accountGateway = gateways,
                    sessionService = sessionService,
                    scoreService = scoreService,
                    journal = accountCancellationJournal,
                    clearRecordData = recordService::clearUserData,
                    clearPreferenceData = { ownerUserId -> appPreferences.clearUserData(ownerUserId) }
                )
                // Added last, so it is the first resource closed.
                resources += accountCancellationService
                val dependencies = AppDependencies(
                    appPreferences = appPreferences,
                    sessionService = sessionService,
                    loginService = loginService,
                    accountCancellationService = accountCancellationService,
                    recordService = recordService,
                    fileTransferGateway = gateways,
                    workspace = MainWorkspaceDependencies(
                        appPreferences = appPreferences,
                        workbench = WorkbenchDependencies(
                            executionService = imageWorkbenchExecutionService,
                            sessionService = sessionService,
                            scoreService = scoreService
                        ),
                        records = RecordsDependencies(
                            recordService = recordService,
                            sessionService = sessionService,
                            cloudImageTaskGateway = gateways,
                            fileTransferGateway = gateways
                        ),
                        mine = MineDependencies(
                            loginService = loginService,
                            sessionService = sessionService,
                            scoreService = scoreService,
                            paymentOrderService = paymentOrderService,
                            accountCancellationService = accountCancellationService
                        ),
                        settings = SettingsDependencies(
                            sessionService = sessionService,
                            scoreService = scoreService,
                            settingsService = settingsService
                        )
                    )
                )
                // The container is built before session restore, but if
                // restoreSessionAndResumePending throws, the catch closes the resources directly
                // and the container is never returned.
                val container = AppContainer(dependencies, resources)
                accountCancellationService.restoreSessionAndResumePending()
                DesktopStartupTrace.mark("dependencies_ready")
                return container
            } catch (initializationError: Throwable) {
                closeResources(resources = resources, primaryError = initializationError)
                throw initializationError
            }
        }

        /**
         * Closes in reverse and keeps going past failures. Example: for [database, gateways,
         * cancellation] with no primary error, cancellation closes first; if gateways throws E1
         * and then the database throws E2, E2 is suppressed into E1, and E1 is thrown after the
         * database has been tried.
         */
        private fun closeResources(
            resources: List<AutoCloseable>,
            primaryError: Throwable?
        ) {
            var closeError = primaryError
            for (resource in resources.asReversed()) {
                try {
                    resource.close()
                } catch (error: Throwable) {
                    // The first failure becomes the error to report when there is no primary
                    // error. The identity check matters because Throwable.addSuppressed rejects
                    // the throwable itself.
                    if (closeError == null) closeError = error
                    // A failing close must not prevent older resources from releasing their handles.
                    else if (error !== closeError) closeError.addSuppressed(error)
                }
            }
            // When a primary error exists, close failures have already been attached to it, and
            // the caller of create rethrows it.
            if (primaryError == null) closeError?.let { throw it }
        }
    }
}
