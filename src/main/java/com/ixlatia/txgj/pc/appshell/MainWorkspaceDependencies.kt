/*
 * Groups app preferences with the per-area dependency bundles passed to the main workspace
 * together.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences

data class MainWorkspaceDependencies(
    val appPreferences: AppPreferences,
    val workbench: WorkbenchDependencies,
    val records: RecordsDependencies,
    val mine: MineDependencies,
    val settings: SettingsDependencies
)
