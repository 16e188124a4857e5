/*
 * Routes settings actions: the link openers hand fixed URLs to the external navigator, while
 * feedback and version checks go through the metadata gateway. The running version comes from a
 * properties resource loaded lazily through CurrentAppVersion, which the companion reads on first
 * use. A missing or malformed resource therefore fails with an error at that point.
 */
package com.ixlatia.txgj.pc.core.settings

import com.ixlatia.txgj.pc.core.network.AppMetadataGateway
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.VersionInfo
import com.ixlatia.txgj.pc.core.platform.ExternalNavigator

import java.util.Locale
import java.util.Properties

import kotlin.text.Regex

class SettingsService(
    private val metadataGateway: AppMetadataGateway,
    private val externalNavigator: ExternalNavigator,
    private val appPlatform: String,
    private val links: SettingsLinks,
) {
    fun openUserTerms() = externalNavigator.open(links.userAgreementUrl)

    fun openPrivacyPolicy() = externalNavigator.open(links.privacyPolicyUrl)

    fun openVipAgreement() = externalNavigator.open(links.vipAgreementUrl)

    fun openOfficialWebsite() = externalNavigator.open(links.officialWebsiteUrl)

    suspend fun sendFeedback(content: String): AppResult<Unit> = metadataGateway.sendFeedback(content)

    suspend fun checkVersion(): AppResult<VersionInfo> {
        // macOS builds are split by CPU architecture.
        val effectivePlatform = if (appPlatform == "macos") {
            // Only the macos platform is refined by os.arch. For example, arm64 sends macos-arm64,
            // and an unknown architecture still sends macos-unsupported instead of failing.
            when (System.getProperty("os.arch").lowercase(Locale.ROOT)) {
                "aarch64", "arm64" -> "macos-arm64"
                "x86_64", "x64", "amd64" -> "macos-x64"
                else -> "macos-unsupported"
            }
        } else {
            appPlatform
        }
        return metadataGateway.checkAppVersion(currentVersionCode, currentVersionName, effectivePlatform)
    }

    companion object {
        val currentVersionCode: Int = CurrentAppVersion.code
        val currentVersionName: String = CurrentAppVersion.name
    }
}

// Loaded once from the bundled app-version.properties resource.
internal val CurrentAppVersion: AppVersion by lazy {
    val properties = Properties()
    val resource = SettingsService::class.java.classLoader.getResourceAsStream("app-version.properties")
    checkNotNull(resource) { "缺少应用版本资源：app-version.properties" }
    resource.use { input -> properties.load(input) }
    // Rejects missing, non-numeric, zero or negative codes, so the comparisons in
    // updateAvailability see a positive number.
    val code = properties.getProperty("versionCode")?.toIntOrNull()?.takeIf { it > 0 }
        ?: error("应用 versionCode 必须是正整数")
    val name = properties.getProperty("versionName")?.takeIf { AppVersionNamePattern.matches(it) }
        ?: error("应用 versionName 格式无效")
    AppVersion(code, name)
}

private val AppVersionNamePattern = Regex("\\d+(\\.\\d+){0,2}")
