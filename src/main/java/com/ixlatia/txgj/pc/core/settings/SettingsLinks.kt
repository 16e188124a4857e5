package com.ixlatia.txgj.pc.core.settings

data class SettingsLinks(
    val userTermsUrl: String,
    val privacyPolicyUrl: String,
    val vipAgreementUrl: String,
    val officialWebsiteUrl: String,
)
