/*
 * Shows the tool status, if one is set, in the snackbar, and resets it to null once the snackbar
 * returns.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showToolStatus(tools: EditorToolState, snackbar: SnackbarHostState) { val message = tools.status ?: return; snackbar.showSnackbar(message); tools.status = null }
