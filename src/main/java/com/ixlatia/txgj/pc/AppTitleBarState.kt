/*
 * Bundles everything a title bar shows and reacts to: the title, update status, session, wallet
 * and callbacks for search, updates, support, score, login, back and theme.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.SessionState

/**
 * Trailing fields have defaults: no editing feature or back action, light theme, and a no-op theme
 * toggle.
 */
data class AppTitleBarState(
    val title: String,
    val onRequestSearch: () -> Unit,
    val updateState: AppUpdateTitleBarState,
    val onUpdateClick: () -> Unit,
    val onContactSupport: () -> Unit,
    val session: SessionState,
    val wallet: WalletState,
    val onOpenScore: () -> Unit,
    val onLogin: () -> Unit,
    val editingFeature: AppFeature? = null,
    val backText: String = "返回",
    val onBack: (() -> Unit)? = null,
    val isDarkTheme: Boolean = false,
    val onToggleTheme: () -> Unit = {}
)
