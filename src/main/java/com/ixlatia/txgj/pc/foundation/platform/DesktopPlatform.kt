package com.ixlatia.txgj.pc.foundation.platform

import java.util.Locale

/**
 * The desktop system the app runs on; apiValue is the platform sent to the version check.
 */
enum class DesktopPlatform(val apiValue: String) {
    MacOs("macos"),
    Windows("windows"),
    Unsupported("unsupported");

    companion object {
        val current: DesktopPlatform by lazy {
            val osName = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
            when {
                osName.startsWith("mac") || osName.startsWith("darwin") -> MacOs
                osName.startsWith("windows") -> Windows
                else -> Unsupported
            }
        }
    }
}
