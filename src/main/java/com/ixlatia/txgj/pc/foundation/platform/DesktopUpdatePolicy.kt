/*
 * Validates update download URLs against trusted hosts read once, lazily, from a bundled
 * properties resource. The checks run in order (config version 1, then non-empty hosts, trusted
 * HTTPS URI and optional extension), and any thrown failure becomes a Result failure.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.foundation.network.requireTrustedHttpsUri
import java.util.Locale
import java.util.Properties

object DesktopUpdatePolicy {
    fun validateUpdateUrl(sourceUrl: String, requiredExtension: String? = null): Result<String> = runCatching {
        // A missing resource or a non-numeric version leaves configVersion null, so this check
        // then fails on every call.
        check(securityConfig.configVersion == 1) {
            "更新安全配置版本无效，已禁用下载安装"
        }
        val trustedHosts = securityConfig.trustedUpdateHosts
        check(trustedHosts.isNotEmpty()) { "可信更新域名未配置，已禁用下载安装" }
        val parsed = requireTrustedHttpsUri(
            sourceUrl,
            trustedHosts,
            "更新地址必须使用可信域名的 HTTPS 链接"
        )
        // The match ignores case, so a path ending "SETUP.EXE" passes for ".exe"; a null extension
        // skips the check.
        requiredExtension?.let { extension ->
            check(parsed.path.orEmpty().endsWith(extension, ignoreCase = true)) {
                "更新地址必须指向 $extension 文件"
            }
        }
        parsed.toASCIIString()
    }

    private val securityConfig: UpdateSecurityConfig by lazy {
        val properties = Properties()
        DesktopUpdatePolicy::class.java.classLoader
            .getResourceAsStream("update-security.properties")
            ?.bufferedReader(Charsets.UTF_8)
            ?.use(properties::load)
        UpdateSecurityConfig(
            configVersion = properties.getProperty("configVersion")?.trim()?.toIntOrNull(),
            trustedUpdateHosts = properties.getProperty("trustedUpdateHosts").orEmpty()
                .split(',')
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
                .toSet()
        )
    }
}
