/*
 * Shows two settings rows bound to AppPreferences: the current save directory with a button that
 * opens a folder picker, and a switch for asking on every save. Both paths share one busy flag,
 * which disables the row and the switch while a picker is open or a preference write is running,
 * so these controls start one change at a time. A chosen folder is checked for writability before
 * it is stored on the IO dispatcher, and failures appear through the app message host instead of
 * propagating. Turning asking off without a usable stored directory sends the user through the
 * picker first.
 */
package com.ixlatia.txgj.pc.feature.settings

import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.Role

import com.ixlatia.txgj.pc.foundation.coroutines.runCatchingPreservingCancellation
import com.ixlatia.txgj.pc.foundation.platform.requireWritableSaveDirectory
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun SettingsSaveLocationPreferences(preferences: AppPreferences) {
    // Preferences are collected as Compose state, so each stored change recomposes the rows with
    // the new path and switch value.
    val state by preferences.observe().collectAsState()
    val overlay = LocalAppOverlay.current
    val messageHost = LocalAppMessageHost.current
    val scope = rememberCoroutineScope()
    // Remembered across recompositions; it stays true from the moment a picker opens or a write
    // starts until that work settles.
    val busy = remember { mutableStateOf(false) }

    // Saves the first confirmed folder together with the given ask flag in one call, so both
    // settings change together. Busy is cleared on dismiss, on an empty confirmation, or when the
    // save coroutine ends.
    fun chooseDirectory(askBeforeSaving: Boolean) {
        busy.value = true
        // initialDirectory is null when no directory is stored yet.
        overlay.showResourceManager(
            title = "保存位置",
            selectionMode = ImageResourceManagerSelectionMode.Folder,
            initialDirectory = state.saveDirectoryPath?.let(::File),
            onDismiss = { busy.value = false },
            onConfirm = { items ->
                val item = items.firstOrNull()
                if (item == null) {
                    busy.value = false
                } else {
                    // The check and the write run in the composition's coroutine scope, so they
                    // are cancelled if this composable leaves composition.
                    scope.launch {
                        try {
                            // A failed writability check or a failed write becomes an error
                            // message, using the exception's localized message or else a fixed
                            // fallback text.
                            runCatchingPreservingCancellation {
                                val writable = requireWritableSaveDirectory(item)
                                withContext(Dispatchers.IO) {
                                    preferences.setSaveLocation(writable.absolutePath, askBeforeSaving)
                                }
                            }.onFailure { throwable ->
                                messageHost.showMessage(
                                    message = throwable.localizedMessage ?: "无法使用此保存位置，请重新选择",
                                    type = AppMessageType.Error,
                                )
                            }
                        } finally {
                            // Runs on success, failure or cancellation, so the controls are
                            // re-enabled in every case.
                            busy.value = false
                        }
                    }
                }
            },
        )
    }

    // Ignored while busy, so taps made while a change is still pending do nothing.
    val updateAskBeforeSaving = { askBeforeSaving: Boolean ->
        if (!busy.value) {
            busy.value = true
            scope.launch {
                var keepBusy = false
                try {
                    val currentDirectory = state.saveDirectoryPath?.let(::File)
                    // Checked only when turning asking off. A null stored path gives false and
                    // opens the picker; a writable stored path calls setAskBeforeSaving(false)
                    // directly. Turning asking on skips the check.
                    val currentDirectoryUsable = !askBeforeSaving && currentDirectory != null &&
                        runCatchingPreservingCancellation {
                            requireWritableSaveDirectory(currentDirectory)
                        }.isSuccess
                    if (!askBeforeSaving && !currentDirectoryUsable) {
                        // The directory picker resets the busy flag once it is closed.
                        keepBusy = true
                        // The picker stores askBeforeSaving = false only if a folder is confirmed;
                        // dismissing it leaves the switch on.
                        chooseDirectory(askBeforeSaving = false)
                    } else {
                        runCatchingPreservingCancellation {
                            withContext(Dispatchers.IO) {
                                preferences.setAskBeforeSaving(askBeforeSaving)
                            }
                        }.onFailure { throwable ->
                            messageHost.showMessage(
                                message = throwable.localizedMessage ?: "保存设置失败，请重试",
                                type = AppMessageType.Error,
                            )
                        }
                    }
                } finally {
                    // When keepBusy is true, the picker callbacks are responsible for clearing the
                    // flag.
                    if (!keepBusy) {
                        busy.value = false
                    }
                }
            }
        }
    }

    SettingActionRow(
        title = "保存位置",
        subtitle = state.saveDirectoryPath ?: "保存时选择",
        icon = Icons.Outlined.FolderOpen,
        actionText = "更改",
        enabled = !busy.value,
        onAction = { chooseDirectory(state.askBeforeSaving) },
    )
    SectionDivider()
    // The whole row handles the toggle, and the Switch has a null onCheckedChange, so each click
    // reaches updateAskBeforeSaving once, through the row.
    SettingRowShell(
        "每次保存时询问",
        "",
        Icons.Outlined.SaveAlt,
        modifier = Modifier.toggleable(
            value = state.askBeforeSaving,
            enabled = !busy.value,
            role = Role.Switch,
            onValueChange = updateAskBeforeSaving,
        ),
        trailingContent = {
            Switch(
                checked = state.askBeforeSaving,
                onCheckedChange = null,
                enabled = !busy.value,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colorScheme.surface,
                    checkedTrackColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
                modifier = Modifier.scale(0.85f),
            )
        },
    )
}
