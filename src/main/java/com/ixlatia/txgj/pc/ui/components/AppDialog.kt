/*
 * Shows a Material 3 alert dialog only while visible is true, building an optional body from a
 * message and extra content, plus optional confirm and dismiss buttons. The caller owns the
 * visibility flag: the dismiss button, a tap outside and a back press all call onDismiss.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun AppDialog(
    visible: Boolean,
    title: String,
    message: String? = null,
    confirmText: String?,
    confirmEnabled: Boolean = true,
    dismissText: String? = "取消",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable (() -> Unit)? = null,
) {
    if (!visible) return
    // With neither message nor content, the text slot gets null, so the dialog shows no body area.
    val body: @Composable (() -> Unit)? = if (message != null || content != null) {
        {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (message != null) Text(
                    message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                content?.invoke()
            }
        }
    } else {
        null
    }
    // A null dismissText leaves the dismiss button out entirely.
    val dismissButton: (@Composable () -> Unit)? = dismissText?.let {
        {
            TextButton(onClick = onDismiss) { Text(it) }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (confirmText != null) {
                Button(onClick = onConfirm, enabled = confirmEnabled) {
                    Text(confirmText)
                }
            }
        },
        dismissButton = dismissButton,
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        text = body,
    )
}
