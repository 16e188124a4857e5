/*
 * Shows a full-screen dialog through GlassDialog, with a title bar and close button above
 * caller-supplied content. The close button and the dialog's own dismiss request both call the
 * same onDismiss, so the caller decides when the dialog goes away.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * The opt-in is needed because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppFullScreenDialog(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    closeIconColor: Color? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // One token read supplies sectionGap to both the panel padding and the content inset.
    val tokens = txgjPcTokens()
    GlassDialog(
        true,
        modifier = modifier.fillMaxSize(),
        onDismissRequest = onDismiss,
        panelModifier = { Modifier.fillMaxSize().padding(tokens.layout.sectionGap) }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text(title, style = MaterialTheme.typography.titleLarge) },
                actions = {
                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = "关闭",
                            tint = closeIconColor ?: MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            )
            // Content sits inside two sectionGap insets, the dialog's panelModifier padding plus
            // this Box's, while the TopAppBar gets only the outer one.
            Box(modifier = Modifier.fillMaxSize().padding(tokens.layout.sectionGap)) {
                // content runs in BoxScope, so callers can use align or matchParentSize against
                // the padded Box.
                content()
            }
        }
    }
}
