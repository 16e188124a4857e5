/*
 * Carries the session, score and settings services together as one value.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.settings.SettingsService

/**
 * The score service is private, so outside code can read only session and settings.
 */
data class SettingsDependencies(
    val sessionService: SessionService,
    private val scoreService: ScoreService,
    val settingsService: SettingsService,
)
