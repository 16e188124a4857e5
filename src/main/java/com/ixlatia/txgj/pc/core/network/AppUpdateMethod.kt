/*
 * Update delivery methods parsed from an API string.
 */
package com.ixlatia.txgj.pc.core.network

enum class AppUpdateMethod {
    AutoSelect,
    InApp,
    Browser,
    AppStore,
    Unsupported;

    companion object {
        fun fromApiValue(value: String?): AppUpdateMethod {
            // Case- and whitespace-insensitive: null, blank or "auto_select" give AutoSelect, "
            // in_app " gives InApp, and unknown text gives Unsupported.
            return when (value?.trim()?.uppercase().orEmpty()) {
                "AUTO_SELECT", "" -> AutoSelect
                "IN_APP" -> InApp
                "BROWSER" -> Browser
                "APP_STORE" -> AppStore
                else -> Unsupported
            }
        }
    }
}
