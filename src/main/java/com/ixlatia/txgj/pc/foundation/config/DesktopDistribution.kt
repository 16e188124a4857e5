/*
 * Reads the distribution channel once from a classpath properties file. A missing file or missing
 * key means "website", and any unknown channel throws on first access.
 */
package com.ixlatia.txgj.pc.foundation.config

import java.util.Properties

object DesktopDistribution {
    val isMacAppStore by lazy {
        val properties = Properties()
        javaClass.classLoader.getResourceAsStream("desktop-distribution.properties")?.use(properties::load)
        when (properties.getProperty("channel", "website")) {
            "website" -> false
            "mac-app-store" -> true
            else -> error("应用分发配置无效")
        }
    }
}
