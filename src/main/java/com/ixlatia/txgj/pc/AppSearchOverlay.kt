/*
 * Renders a global search panel as a dialog pinned to the top center of a full-screen scrim, with
 * a text field on top and results below. The caller owns the query: the field reports edits
 * through onQueryChange, and the overlay redraws from the query it is passed. A blank query shows
 * an empty placeholder surface. Any other query goes, with features and recordService, to
 * SearchScreen, whose selection callbacks return straight to the caller. One FocusRequester is
 * shared by the overlay and the field so focus lands in the field whenever the overlay becomes
 * visible.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.feature.search.SearchScreen
import com.ixlatia.txgj.pc.feature.settings.SettingsMenu
import com.ixlatia.txgj.pc.ui.components.GlassDialog
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

// 全屏遮罩上贴顶居中的全局搜索浮层（命令面板样式）。
@Composable
internal fun SearchOverlay(
    visible: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    features: List<AppFeature>,
    recordService: RecordService,
    onFeatureSelected: (AppFeature) -> Unit,
    onRecordSelected: (Long) -> Unit,
    onSettingsSelected: (SettingsMenu) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    // remember keeps one FocusRequester across recompositions, so the instance attached to the
    // field is the same one the effect below calls.
    val focusRequester = remember { FocusRequester() }
    // Keyed on visible, so the effect reruns only when visibility flips, and focus is requested
    // only on the change to true.
    LaunchedEffect(visible) {
        if (visible) focusRequester.requestFocus()
    }
    // Width example: with 800dp available, 800 - 48 = 752dp, which is then clamped to the token
    // range. The 48dp subtracted matches the 24dp start and end padding applied below.
    GlassDialog(
        visible = visible,
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
        shadowElevation = tokens.layout.shellShadowElevation,
        panelModifier = {
            // 面板宽度：可用宽度减去两侧边距，限制在令牌给定的范围内
            val panelWidth = (maxWidth - 48.dp).coerceIn(
                minimumValue = tokens.layout.commandSearchMinWidth,
                maximumValue = tokens.layout.commandSearchMaxWidth
            )
            Modifier
                .padding(
                    start = 24.dp,
                    top = tokens.layout.commandSearchTopPadding,
                    end = 24.dp
                )
                .width(panelWidth)
                .heightIn(
                    max = tokens.layout.commandSearchMaxHeight
                )
        },
        onDismissRequest = onDismiss
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // The field gets the shared focusRequester so the effect above can focus it, and the
            // same onDismiss so its close button closes the whole overlay.
            CommandSearchField(
                query = query,
                onQueryChange = onQueryChange,
                onDismiss = onDismiss,
                focusRequester = focusRequester,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(12.dp))
            // isBlank also treats whitespace-only input as empty, so SearchScreen never receives a
            // blank query.
            if (query.isBlank()) {
                SearchOverlayEmptyState(modifier = Modifier.fillMaxWidth().height(220.dp))
            } else {
                // Results are capped at 500dp tall; the panel's commandSearchMaxHeight limit still
                // applies around them.
                SearchScreen(
                    query = query,
                    features = features,
                    recordService = recordService,
                    onFeatureSelected = onFeatureSelected,
                    onRecordSelected = onRecordSelected,
                    onSettingsSelected = onSettingsSelected,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 500.dp)
                )
            }
        }
    }
}

// 命令面板顶部输入框；焦点由上层在 visibility 变化时请求。
@Composable
private fun CommandSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onDismiss: () -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier
) {
    // The field keeps no text of its own; typed text only shows once the caller passes the updated
    // query back.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        placeholder = { Text("搜索功能、记录项或设置项…") },
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The Esc label is only a visual hint; this field attaches no key handling.
                Text(
                    text = "Esc",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1
                )
                // Calls the same onDismiss that the dialog receives as onDismissRequest.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "关闭")
                }
            }
        },
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
        modifier = modifier
            .focusRequester(focusRequester)
            .semantics { contentDescription = "全局搜索：功能、记录项和设置项" }
    )
}

/**
 * Placeholder shown while the query is blank: a tinted surface with no content, sized by its
 * caller.
 */
@Composable
private fun SearchOverlayEmptyState(modifier: Modifier = Modifier) {
    val tokens = txgjPcTokens()
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = tokens.state.mutedContainerAlpha)
    ) {
    }
}
