/*
 * Edits the editor canvas display settings (workspace background, transparency grid cell size and
 * grid colors) on a local draft and shows the result live in a preview canvas. The draft starts
 * from preferences.settings and reaches preferences only when the confirm button launches
 * preferences.apply in a coroutine. While that call runs, the saving flag disables every choice
 * and button and blocks dismissal. An EditorCanvasInput stays attached while the dialog is
 * composed. Failures from apply, or a load error that preferences already holds, appear inline
 * above the buttons.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Closes only through onDismiss, either on cancel, on Escape or an outside dismiss request when no
 * save is running, or after apply succeeds.
 */
@Composable
fun EditorDisplaySettingsDialog(
    preferences: EditorDisplayPreferences,
    onDismiss: () -> Unit,
) {
    // Keyed on preferences, so passing a different (non-equal) preferences object restarts the
    // draft from its settings, while edits survive ordinary recomposition.
    var draft by remember(preferences) { mutableStateOf(preferences.settings) }
    // True from the confirm click until apply finishes; every control and both dismissal paths
    // check it.
    var saving by remember { mutableStateOf(false) }
    // Takes precedence over preferences.loadError when both are set, and the reset button clears
    // it.
    var saveError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val isDarkTheme = LocalEditorDarkTheme.current
    val editorWindow = LocalEditorWindow.current
    // A new input is built only when the window changes, and the DisposableEffect below then
    // disposes the old one.
    val canvasInput = remember(editorWindow) { EditorCanvasInput(editorWindow, true) }
    // Focus is set before attach, and dispose runs when the dialog leaves composition or
    // canvasInput is replaced.
    DisposableEffect(canvasInput) {
        canvasInput.setCanvasFocused(true)
        canvasInput.attach()
        onDispose { canvasInput.dispose() }
    }

    // Ignoring dismiss requests while saving keeps outside clicks from closing the dialog halfway
    // through apply.
    BasicAlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        modifier = Modifier
            .width(420.dp)
            .onKeyEvent { event ->
                if (!saving && event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    // Only KeyDown closes the dialog, so the matching KeyUp does not fire
                    // onDismiss a second time; returning true consumes the event.
                    onDismiss()
                    true
                } else {
                    // Other keys, and Escape during a save, pass through unconsumed.
                    false
                }
            },
        properties = DialogProperties(
            dismissOnBackPress = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(shape = MaterialTheme.shapes.medium) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("画布显示", style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("工作区背景", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Options are keyed by enum name and valueOf maps the chosen key back, so
                    // every listed option converts without throwing.
                    EditorCompactChoice(
                        value = draft.workspaceBackground.name,
                        options = EditorWorkspaceBackground.entries.map { it.name to it.label },
                        enabled = !saving,
                        onSelect = { draft = draft.copy(workspaceBackground = EditorWorkspaceBackground.valueOf(it)) },
                        modifier = Modifier.width(148.dp),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("透明网格大小", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    EditorCompactChoice(
                        value = draft.gridSize.name,
                        options = EditorGridSize.entries.map { it.name to it.label },
                        enabled = !saving,
                        onSelect = { draft = draft.copy(gridSize = EditorGridSize.valueOf(it)) },
                        modifier = Modifier.width(148.dp),
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("透明网格颜色", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    EditorCompactChoice(
                        value = draft.gridColors.name,
                        options = EditorGridColors.entries.map { it.name to it.label },
                        enabled = !saving,
                        onSelect = { draft = draft.copy(gridColors = EditorGridColors.valueOf(it)) },
                        modifier = Modifier.width(148.dp),
                    )
                }
                // Draws from draft, so the preview redraws on each choice without saving anything.
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(84.dp)
                        .clipToBounds()
                        .semantics { contentDescription = "透明网格与工作区背景预览" },
                ) {
                    drawRect(draft.workspaceBackground.color(isDarkTheme))
                    // The grid is inset on all sides, so on the 84dp-tall canvas the grid area is
                    // 84 − 2×16 = 52dp tall, and its width is the full width minus 32dp.
                    val gridInset = 16.dp.toPx()
                    drawEditorTransparencyGrid(
                        origin = Offset(gridInset, gridInset),
                        area = Size(size.width - gridInset * 2f, size.height - gridInset * 2f),
                        cell = draft.gridSize.cellSizeDp.dp.toPx(),
                        colors = draft.gridColors.colors(),
                    )
                }
                Text("仅改变预览，不影响图片和导出。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                (saveError ?: preferences.loadError)?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Resetting replaces only the draft with the default settings; nothing is
                    // stored until confirm.
                    TextButton(onClick = { draft = EditorDisplaySettings(); saveError = null }, enabled = !saving, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("恢复默认") }
                    Spacer(Modifier.weight(1f))
                    // Cancel discards the draft because only the confirm path calls apply.
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.height(30.dp), enabled = !saving, shape = MaterialTheme.shapes.extraSmall) { Text("取消", style = MaterialTheme.typography.labelMedium) }
                    Spacer(Modifier.width(8.dp))
                    // The early return guards against a second click that lands before
                    // recomposition disables the button.
                    Button(
                        onClick = {
                            if (saving) return@Button
                            val submitted = draft
                            saving = true
                            saveError = null
                            scope.launch {
                                // The value captured at click time is what gets applied, and
                                // onDismiss runs only after apply returns normally.
                                try {
                                    preferences.apply(submitted)
                                    onDismiss()
                                } catch (cause: CancellationException) {
                                    // Rethrowing lets coroutine cancellation, such as the scope
                                    // ending when the dialog leaves composition, propagate instead
                                    // of showing as a save error.
                                    throw cause
                                } catch (cause: Exception) {
                                    // Falls back to a fixed retry message when the exception has
                                    // no message, and the dialog stays open so the user can retry
                                    // or cancel.
                                    saveError = cause.message
                                        ?: "显示设置保存失败，请重试。"
                                } finally {
                                    // Runs after success, failure or cancellation, so the controls
                                    // never stay disabled after apply ends.
                                    saving = false
                                }
                            }
                        },
                        modifier = Modifier.height(30.dp),
                        enabled = !saving,
                        shape = MaterialTheme.shapes.extraSmall,
                    ) { Text(if (saving) "保存中…" else "确定", style = MaterialTheme.typography.labelMedium) }
                }
            }
        }
    }
}
