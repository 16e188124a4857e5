/*
 * Persists app settings in a java.util.prefs node and mirrors the global ones in a StateFlow that
 * observers collect. Per-user favorite feature codes are not held in the flow: each write only
 * bumps a revision, and observers re-read the codes through favoriteFeatureCodesForUser. Favorite
 * access is serialized on userDataLock, and the save-location setters are synchronized on the
 * instance. Window geometry is read and written directly and never reaches the flow.
 */
package com.ixlatia.txgj.pc.foundation.preferences

import java.util.prefs.Preferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppPreferences(
    private val preferences: Preferences = Preferences.userRoot().node("com.ixlatia.txgj.pc.preferences"),
) {
    /**
     * This is built in the constructor, so loadState's theme migration writes to the node as soon
     * as the object exists.
     */
    private val state = MutableStateFlow(loadState())
    /**
     * Guards blockedUserIds and the read-migrate-write sequences on favorite keys, which
     * Preferences does not perform atomically.
     */
    private val userDataLock = Any()

    // Users whose data has been cleared; later reads and writes for them are ignored.
    private val blockedUserIds = mutableSetOf<Long>()

    fun observe(): StateFlow<AppPreferenceState> = state.asStateFlow()

    /**
     * Unlike the save-location setters, this setter and the next one do not call flush.
     */
    fun setThemeMode(value: AppThemeMode) {
        preferences.put(THEME_MODE_KEY, value.id)
        state.update { it.copy(themeMode = value) }
    }

    fun setShowFavoriteFeatures(value: Boolean) {
        preferences.putBoolean(SHOW_FAVORITE_FEATURES_KEY, value)
        state.update { it.copy(showFavoriteFeatures = value) }
    }

    /**
     * The flush happens before the flow update, so observers see the new location only after it
     * was pushed to the backing store. A blank path throws IllegalArgumentException and changes
     * nothing.
     */
    @Synchronized
    fun setSaveLocation(directoryPath: String, askBeforeSaving: Boolean) {
        require(directoryPath.isNotBlank()) { "请选择保存位置" }
        preferences.put(SAVE_DIRECTORY_KEY, directoryPath)
        preferences.putBoolean(ASK_BEFORE_SAVING_KEY, askBeforeSaving)
        preferences.flush()
        state.update { it.copy(saveDirectoryPath = directoryPath, askBeforeSaving = askBeforeSaving) }
    }

    @Synchronized
    fun setAskBeforeSaving(value: Boolean) {
        preferences.putBoolean(ASK_BEFORE_SAVING_KEY, value)
        preferences.flush()
        state.update { it.copy(askBeforeSaving = value) }
    }

    /**
     * Ids of 0 or below use the guest key and are never blocked. A blocked user gets an empty list
     * without storage access. Otherwise, legacy codes are migrated first so the per-user key is
     * filled before it is read.
     */
    fun favoriteFeatureCodesForUser(ownerUserId: Long): List<String> = synchronized(userDataLock) {
        if (ownerUserId > 0L && blockedUserIds.contains(ownerUserId)) return emptyList()
        migrateLegacyFavoriteFeatureCodes(ownerUserId)
        loadFavoriteFeatureCodes(favoriteFeatureCodesKey(ownerUserId))
    }

    /**
     * The return inside synchronized exits the whole function, so a blocked user also gets no
     * revision bump.
     */
    fun setFavoriteFeatureCodes(ownerUserId: Long, value: List<String>) {
        val normalized = normalizeFeatureCodes(value)
        synchronized(userDataLock) {
            if (ownerUserId > 0L && blockedUserIds.contains(ownerUserId)) return
            migrateLegacyFavoriteFeatureCodes(ownerUserId)
            // For example, [" a", "b", "", "a"] is stored as "a,b". It is not flushed here.
            preferences.put(favoriteFeatureCodesKey(ownerUserId), normalized.joinToString(","))
        }
        state.update { it.copy(favoriteFeatureCodesRevision = it.favoriteFeatureCodesRevision + 1L) }
    }

    /**
     * Blocking first makes concurrent favorite calls for this id return early. The shared legacy
     * key is removed too, and the revision bump makes observers re-read an empty list.
     */
    fun clearUserData(ownerUserId: Long) {
        if (ownerUserId <= 0L) return
        synchronized(userDataLock) {
            blockedUserIds.add(ownerUserId)
            preferences.remove(favoriteFeatureCodesKey(ownerUserId))
            preferences.remove(FAVORITE_FEATURE_CODES_KEY)
            preferences.flush()
        }
        state.update { it.copy(favoriteFeatureCodesRevision = it.favoriteFeatureCodesRevision + 1L) }
    }

    fun loadWindowState(): AppWindowStatePreference? {
        val width = preferences.getInt(WINDOW_WIDTH_KEY, 0)
        val height = preferences.getInt(WINDOW_HEIGHT_KEY, 0)
        // Anything below 620x560 counts as no saved state, including the 0 defaults when nothing
        // was stored.
        if (width < 620 || height < 560) return null
        return AppWindowStatePreference(
            width = width,
            height = height,
            maximized = preferences.getBoolean(WINDOW_MAXIMIZED_KEY, false),
        )
    }

    fun saveWindowState(width: Int, height: Int, maximized: Boolean) {
        // Sizes are clamped to the minimums that loadWindowState checks, so a stored size always
        // reloads; for example, 500x700 is saved as 620x700.
        preferences.putInt(WINDOW_WIDTH_KEY, width.coerceAtLeast(620))
        preferences.putInt(WINDOW_HEIGHT_KEY, height.coerceAtLeast(560))
        preferences.putBoolean(WINDOW_MAXIMIZED_KEY, maximized)
        runCatching { preferences.flush() }
    }

    private fun loadState(): AppPreferenceState = AppPreferenceState(
        themeMode = run {
            // If fromId gives no mode, a legacy "true" maps to Dark and any other value maps to
            // Light. With neither key present, the mode is System. The legacy key is deleted
            // whenever it is seen, even when theme_mode takes precedence.
            val legacyDarkTheme = preferences.get(LEGACY_DARK_THEME_KEY, null)
            val savedThemeMode = AppThemeMode.fromId(preferences.get(THEME_MODE_KEY, null))
            val migrated = savedThemeMode ?: if (legacyDarkTheme == null) {
                AppThemeMode.System
            } else {
                if (legacyDarkTheme.toBoolean()) AppThemeMode.Dark else AppThemeMode.Light
            }
            if (legacyDarkTheme != null) {
                if (savedThemeMode == null) {
                    preferences.put(THEME_MODE_KEY, migrated.id)
                }
                preferences.remove(LEGACY_DARK_THEME_KEY)
            }
            migrated
        },
        showFavoriteFeatures = preferences.getBoolean(SHOW_FAVORITE_FEATURES_KEY, true),
        saveDirectoryPath = preferences.get(SAVE_DIRECTORY_KEY, null)?.takeIf { it.isNotBlank() },
        askBeforeSaving = preferences.getBoolean(ASK_BEFORE_SAVING_KEY, true),
    )

    private fun loadFavoriteFeatureCodes(key: String): List<String> {
        // A missing key gives an empty list, and stored text is normalized again on read.
        val raw = preferences.get(key, null) ?: return emptyList()
        return normalizeFeatureCodes(raw.split(","))
    }

    // Moves the shared pre-account favorites into the given user's own key once.
    private fun migrateLegacyFavoriteFeatureCodes(ownerUserId: Long) {
        // The legacy value fills the user key only when that key is absent, but the legacy key is
        // deleted either way. So only the first non-blocked signed-in user to touch favorites
        // receives the shared codes.
        if (ownerUserId <= 0L || blockedUserIds.contains(ownerUserId)) return
        val legacy = preferences.get(FAVORITE_FEATURE_CODES_KEY, null) ?: return
        val key = favoriteFeatureCodesKey(ownerUserId)
        if (preferences.get(key, null) == null) {
            preferences.put(key, normalizeFeatureCodes(legacy.split(",")).joinToString(","))
        }
        preferences.remove(FAVORITE_FEATURE_CODES_KEY)
        preferences.flush()
    }

    /**
     * Entries are trimmed, empty ones are dropped, and first occurrences keep their order: [" b ",
     * "a", "b"] becomes ["b", "a"].
     */
    private fun normalizeFeatureCodes(codes: List<String>): List<String> = codes
        .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        .distinct()

    /**
     * For example, user 42 maps to favorite_feature_codes_user_42, and every id of 0 or below
     * shares favorite_feature_codes_guest.
     */
    private fun favoriteFeatureCodesKey(ownerUserId: Long): String =
        if (ownerUserId > 0L) "${FAVORITE_FEATURE_CODES_KEY}_user_$ownerUserId" else "${FAVORITE_FEATURE_CODES_KEY}_guest"

    private companion object {
        private const val LEGACY_DARK_THEME_KEY = "dark_theme"
        private const val THEME_MODE_KEY = "theme_mode"
        /**
         * The stored key name differs from the property it backs, so renaming it would lose
         * existing saved values.
         */
        private const val SHOW_FAVORITE_FEATURES_KEY = "show_recent_features"
        private const val FAVORITE_FEATURE_CODES_KEY = "favorite_feature_codes"
        private const val SAVE_DIRECTORY_KEY = "save_directory"
        private const val ASK_BEFORE_SAVING_KEY = "ask_before_saving"
        private const val WINDOW_WIDTH_KEY = "window_width"
        private const val WINDOW_HEIGHT_KEY = "window_height"
        private const val WINDOW_MAXIMIZED_KEY = "window_maximized"
    }
}
