/*
 * Holds the four external page URLs that SettingsService opens.
 */
package com.ixlatia.txgj.pc.core.settings

data class SettingsLinks(
    val userAgreementUrl: String,
    val privacyPolicyUrl: String,
    val vipAgreementUrl: String,
    val officialWebsiteUrl: String,
)
