/*
 * Shows a save-location dialog while the confirmation state holds a pending request, and returns
 * that state to the caller. rememberSaveLocationConfirmation keeps one
 * SaveLocationConfirmationState per preferences instance. It keys the dialog on the request, so
 * each new request starts with fresh local edits. The dialog edits copies of the directory, create
 * flag, remember flag and error; confirming passes them to state.accept in a coroutine, and
 * dismissing completes the request's result with null. Choosing a folder hides the dialog and
 * opens the overlay's resource manager in folder mode.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlinx.coroutines.launch

@Composable
fun rememberSaveLocationConfirmation(preferences: AppPreferences): SaveLocationConfirmationState {
    // Keyed on preferences, so a different preferences object gets a new state object instead of
    // reusing the old one.
    val state = remember(preferences) { SaveLocationConfirmationState(preferences) }
    val request = state.pending
    if (request != null) {
        // When pending switches to a different request, key discards the dialog's remembered
        // values, so the previous request's edits never carry over.
        key(request) {
            SaveLocationConfirmationDialog(state, request)
        }
    }
    return state
}

@Composable
private fun SaveLocationConfirmationDialog(
    state: SaveLocationConfirmationState,
    request: SaveLocationRequest,
) {
    val layout = txgjPcTokens().layout
    val overlay = LocalAppOverlay.current
    val scope = rememberCoroutineScope()
    // These edits stay local until confirm; each starts from the matching request field.
    var directory by remember { mutableStateOf(request.directory) }
    var createIfMissing by remember { mutableStateOf(request.createIfMissing) }
    var rememberDirectory by remember { mutableStateOf(request.rememberDirectory) }
    var error by remember { mutableStateOf(request.error) }
    // While true, the dialog is hidden (visible = !choosingDirectory) so the folder picker is the
    // only thing shown.
    var choosingDirectory by remember { mutableStateOf(false) }
    // While accept runs, this disables confirm and the folder button, removes the cancel button
    // and blocks dismissal.
    var accepting by remember { mutableStateOf(false) }
    AppDialog(
        visible = !choosingDirectory,
        title = "保存",
        confirmText = if (accepting) "准备中" else "保存",
        confirmEnabled = !accepting,
        dismissText = if (accepting) null else "取消",
        onConfirm = {
            if (!accepting) {
                // Set before launching, so a second confirm click fails the !accepting guard
                // instead of starting a second accept.
                accepting = true
                scope.launch {
                    try {
                        try {
                            state.accept(request, directory, createIfMissing, rememberDirectory)
                        } catch (exception: Exception) {
                            // Cancellation propagates; other failures are shown in the dialog.
                            exception.rethrowIfCancellation()
                            // The dialog stays open with this message so the user can pick again;
                            // the fallback covers exceptions with no message.
                            error = exception.localizedMessage ?: "无法使用此保存位置，请重新选择"
                        }
                    } finally {
                        // Runs on success, failure and cancellation alike, so the controls are
                        // always re-enabled.
                        accepting = false
                    }
                }
            }
        },
        onDismiss = {
            if (!accepting) {
                // Ignored while accepting, so an in-flight accept cannot be raced by a null
                // result.
                request.result.complete(null)
            }
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
            horizontalAlignment = Alignment.Start,
        ) {
            SelectionContainer {
                Text(
                    text = directory.absolutePath,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            OutlinedButton(
                onClick = {
                    choosingDirectory = true
                    overlay.showResourceManager(
                        title = "保存位置",
                        selectionMode = ImageResourceManagerSelectionMode.Folder,
                        initialDirectory = directory,
                        onDismiss = {
                            if (state.pending === request) {
                                // The identity check ignores picker callbacks that arrive after
                                // this request has stopped being pending.
                                choosingDirectory = false
                            }
                        },
                        onConfirm = { files ->
                            if (state.pending === request) {
                                // Only the first picked file is used; an empty selection leaves
                                // the directory unchanged but still brings the dialog back.
                                files.firstOrNull()?.let {
                                    directory = it
                                    // A newly picked folder resets createIfMissing to false and
                                    // clears any earlier error.
                                    createIfMissing = false
                                    error = null
                                }
                                choosingDirectory = false
                            }
                        },
                    )
                },
                enabled = !accepting,
            ) {
                Text("选择资源管理器文件夹")
            }
            error?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The whole row is the toggle target, so clicking the label also flips
            // rememberDirectory.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = rememberDirectory,
                        enabled = !accepting,
                        role = Role.Checkbox,
                        onValueChange = { rememberDirectory = it },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null so the checkbox only shows the row's state and does not
                // handle clicks twice.
                Checkbox(
                    checked = rememberDirectory,
                    onCheckedChange = null,
                    enabled = !accepting,
                )
                Text("下次直接保存到此位置", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
