package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.core.session.CredentialStore
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import com.ixlatia.txgj.pc.foundation.network.KtorGatewayBundle
import com.ixlatia.txgj.pc.foundation.network.defaultHttpClient
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.foundation.preferences.PreferencesAccountCancellationJournal
import io.ktor.client.request.HttpRequestPipeline

class LocalUiPreviewEnvironment {
    init {
        // check throws IllegalStateException with this message before any field below is
        // initialised.
        check(DesktopLaunchMode.isUiPreview) {
            "本地 UI 预览必须显式启用"
        }
    }

    /**
     * Shared root: both nodes taken from it below stay independent of each other.
     */
    private val preferences = MemoryPreviewPreferences()
    val credentialStore: CredentialStore = PreviewGuestCredentialStore
    val appPreferences: AppPreferences = preferences.node("app").let(::AppPreferences)
    val accountCancellationJournal = preferences.node("account-cancellation")
        .let(::PreferencesAccountCancellationJournal)

    fun createNetworkGateways(): KtorGatewayBundle {
        val httpClient = defaultHttpClient()
        // Every request is rejected: the preview never talks to a server.
        httpClient.requestPipeline.intercept(HttpRequestPipeline.Before) {
            error("本地 UI 预览不连接服务器；登录和在线处理请使用正常启动模式")
        }
        return KtorGatewayBundle(
            baseUrlProvider = { "" },
            httpClient = httpClient
        )
    }
}
