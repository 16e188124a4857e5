/*
 * An immutable preference snapshot that AppPreferences publishes; the revision counter only
 * signals that stored favorites changed.
 */
package com.ixlatia.txgj.pc.foundation.preferences

data class AppPreferenceState(
    val themeMode: AppThemeMode,
    val showFavoriteFeatures: Boolean,
    val favoriteFeatureCodesRevision: Long = 0L,
    val saveDirectoryPath: String? = null,
    val askBeforeSaving: Boolean = true,
)
