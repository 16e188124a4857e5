/*
 * Dialogs for viewing and customising editor shortcuts. The settings dialog edits a draft map of
 * overrides, from action to chord, where null means disabled; the draft starts from
 * shortcuts.overrides. binding reads the draft with a fallback to defaults, updateBinding writes
 * it and rechecks conflicts, and save applies it in a coroutine, refusing while conflicts remain.
 * Recording state lives in separate MutableState holders that stopCapture clears together; save
 * and dismiss end any recording and do nothing while a save runs. The help dialog only lists each
 * action's current label, grouped.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 结束录制：清空录制状态并恢复输入法。 */
internal fun stopCapture(
    captureInput: EditorCanvasInput,
    capturing: MutableState<EditorShortcutAction?>,
    captureFocused: MutableState<Boolean>,
    captureChord: MutableState<EditorKeyChord?>,
    captureKey: MutableState<Key?>,
    captureError: MutableState<String?>,
) {
    // Clearing capturing also makes the dialog's focus effect skip its request when it reruns.
    capturing.value = null
    captureFocused.value = false
    captureChord.value = null
    captureKey.value = null
    captureError.value = null
    captureInput.endShortcutCapture()
}

/** 草稿中写入该操作的组合键；null 表示停用。 */
internal fun updateBinding(
    draft: MutableState<Map<EditorShortcutAction, EditorKeyChord?>>,
    shortcuts: EditorShortcuts,
    saveError: MutableState<String?>,
    action: EditorShortcutAction,
    chord: EditorKeyChord?,
) {
    // Adding the pair replaces any earlier entry for action, so a null chord stays in the map as
    // an explicit disable rather than a return to the default. saveError then shows this action's
    // conflict, or is cleared when this action has none.
    draft.value = draft.value + (action to chord)
    saveError.value = shortcuts.conflicts(draft.value)[action]
}

/** 草稿中的组合键；草稿没有该操作时为默认值。 */
internal fun binding(
    shortcuts: EditorShortcuts,
    draft: MutableState<Map<EditorShortcutAction, EditorKeyChord?>>,
    action: EditorShortcutAction,
): EditorKeyChord? = if (draft.value.containsKey(action)) draft.value[action] else shortcuts.chordFor(action)

/**
 * Everything up to the launch runs in the caller. Re-entry is ignored while saving, any recording
 * is stopped, and conflicts block the save with a message. submitted is taken before the coroutine
 * starts, so edits made during the save are not what gets applied.
 */
internal fun save(
    shortcuts: EditorShortcuts,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    capturing: MutableState<EditorShortcutAction?>,
    draft: MutableState<Map<EditorShortcutAction, EditorKeyChord?>>,
    saveError: MutableState<String?>,
    captureInput: EditorCanvasInput,
    captureFocused: MutableState<Boolean>,
    captureChord: MutableState<EditorKeyChord?>,
    captureKey: MutableState<Key?>,
    captureError: MutableState<String?>,
    onApplied: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (saving.value) return
    if (capturing.value != null) stopCapture(captureInput, capturing, captureFocused, captureChord, captureKey, captureError)
    if (shortcuts.conflicts(draft.value).isNotEmpty()) {
        saveError.value = "存在冲突的快捷键，请先修正标红的项目。"
        return
    }
    val submitted = draft.value
    saving.value = true
    saveError.value = null
    scope.launch {
        // onApplied and onDismiss run only if apply returns normally. Cancellation is rethrown so
        // the coroutine ends as cancelled instead of showing an error. Other exceptions show their
        // message or a fallback, and finally resets saving in every case.
        try {
            shortcuts.apply(submitted)
            onApplied()
            onDismiss()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            saveError.value = cause.message ?: "快捷键保存失败，请重试。"
        } finally {
            saving.value = false
        }
    }
}

/** 保存进行中不关闭；否则先结束录制再关闭。 */
internal fun dismiss(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    captureInput: EditorCanvasInput,
    capturing: MutableState<EditorShortcutAction?>,
    captureFocused: MutableState<Boolean>,
    captureChord: MutableState<EditorKeyChord?>,
    captureKey: MutableState<Key?>,
    captureError: MutableState<String?>,
) {
    if (saving.value) return
    stopCapture(captureInput, capturing, captureFocused, captureChord, captureKey, captureError)
    onDismiss()
}

@Composable
internal fun EditorShortcutSettingsDialog(
    shortcuts: EditorShortcuts,
    onDismiss: () -> Unit,
    onApplied: () -> Unit = {},
) {
    // Keyed on shortcuts, so a different shortcuts object restarts editing from its overrides. The
    // recording and save state below is not reset by that.
    val draft = remember(shortcuts) { mutableStateOf(shortcuts.overrides) }
    val capturing = remember { mutableStateOf<EditorShortcutAction?>(null) }
    val captureFocused = remember { mutableStateOf(false) }
    val captureChord = remember { mutableStateOf<EditorKeyChord?>(null) }
    val captureKey = remember { mutableStateOf<Key?>(null) }
    val captureError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val captureFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val editorWindow = LocalEditorWindow.current
    // One capture input per editor window, attached for as long as the dialog is shown; it is the
    // object stopCapture tells to end capture.
    val captureInput = remember(editorWindow) { EditorCanvasInput(editorWindow, true) }
    DisposableEffect(captureInput) {
        captureInput.attach()
        ListInputDisposable(captureInput)
    }
    // The capture box appears after the click that starts recording, so focus is requested then.
    LaunchedEffect(capturing.value) { if (capturing.value != null) captureFocus.requestFocus() }
    val items = remember { EditorShortcutAction.entries.toList() }
    // Recomputed from the draft on every composition and handed to each row.
    val validationErrors = shortcuts.conflicts(draft.value)
    val close = DismissAction(onDismiss, saving, captureInput, capturing, captureFocused, captureChord, captureKey, captureError)
    // Back press does not dismiss the dialog. Outside taps and Cancel go through close, and Esc
    // reaches the dialog's key handler together with the recording state.
    BasicAlertDialog(
        onDismissRequest = close,
        modifier = Modifier
            .width(480.dp)
            .onKeyEvent(EscapeKeyHandler(capturing, captureInput, captureFocused, captureChord, captureKey, captureError, close, saving)),
        properties = DialogProperties(dismissOnBackPress = false, usePlatformDefaultWidth = false),
    ) {
        Surface(shape = MaterialTheme.shapes.medium) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("快捷键设置 · ${shortcuts.platform.label}", style = MaterialTheme.typography.titleMedium)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    // A header is drawn whenever an item's group differs from the previous item's,
                    // so groups ordered A, A, B, A get headers before items 0, 2 and 3.
                    items(items.size, key = { items[it].name }) { index ->
                        if (index == 0 || items[index - 1].group != items[index].group) {
                            Text(
                                items[index].group,
                                modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        EditorShortcutItemContent(
                            items, index, capturing, captureInput, validationErrors, captureFocused, captureChord,
                            captureKey, captureError, draft, captureFocus, shortcuts, saving, saveError,
                        )
                    }
                }
                (saveError.value ?: shortcuts.loadError)?.let {
                    // A save error takes precedence over the load error when both exist.
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Only empties the draft, so binding falls back to each default; nothing is
                    // stored until Save.
                    TextButton(
                        onClick = { draft.value = emptyMap(); saveError.value = null },
                        enabled = !saving.value,
                    ) { Text("全部恢复默认") }
                    Spacer(Modifier.weight(1f))
                    OutlinedButton(onClick = close, modifier = Modifier.height(30.dp), enabled = !saving.value, shape = MaterialTheme.shapes.extraSmall) {
                        Text("取消", style = MaterialTheme.typography.labelMedium)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Save and Cancel are disabled while saving, alongside the re-entry guard
                    // inside save.
                    Button(
                        onClick = SaveAction(
                            shortcuts, scope, saving, capturing, draft, saveError, captureInput, captureFocused,
                            captureChord, captureKey, captureError, onApplied, onDismiss,
                        ),
                        modifier = Modifier.height(30.dp),
                        enabled = !saving.value,
                        shape = MaterialTheme.shapes.extraSmall,
                    ) { Text(if (saving.value) "保存中…" else "保存", style = MaterialTheme.typography.labelMedium) }
                }
            }
        }
    }
}

@Composable
internal fun EditorShortcutHelpDialog(shortcuts: EditorShortcuts, onDismiss: () -> Unit, onCustomize: () -> Unit) {
    BasicAlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.width(480.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(shape = MaterialTheme.shapes.medium) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("快捷键帮助", style = MaterialTheme.typography.titleMedium)
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    // groupBy keeps the first-seen order of groups and of the actions within them,
                    // so each group gets one header even when its actions are not adjacent.
                    EditorShortcutAction.entries.groupBy { it.group }.forEach { (group, actions) ->
                        item(key = group) {
                            Text(group, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        }
                        actions.forEach { action ->
                            item(key = action.name) {
                                Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(action.title, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                    Text(shortcuts.label(action).ifBlank { "—" }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Customise only calls onCustomize; closing this dialog is left to the caller.
                    TextButton(onClick = onCustomize) { Text("自定义…") }
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
    }
}
