/*
 * Renders one row of a shortcut settings list and lets the user record, disable or reset that
 * row's key chord. The row reads and writes shared state passed in by the caller: `capturing`
 * names the one action being recorded, the `capture*` states hold that recording's progress, and
 * `draft` holds pending edits. In `draft`, an absent key means the default chord applies, a key
 * mapped to null means the shortcut is disabled, and a key mapped to a chord is a custom binding.
 * Recording starts from the button or the menu, which call `beginShortcutCapture`. It ends through
 * a chord, Escape, focus loss or disposal, each of which clears the capture states and calls
 * `endShortcutCapture`.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.EditorShortcutItemContent(
    items: List<EditorShortcutAction>,
    index: Int,
    capturing: MutableState<EditorShortcutAction?>,
    captureInput: EditorCanvasInput,
    validationErrors: Map<EditorShortcutAction, String>,
    captureFocused: MutableState<Boolean>,
    captureChord: MutableState<EditorKeyChord?>,
    captureKey: MutableState<Key?>,
    captureError: MutableState<String?>,
    draft: MutableState<Map<EditorShortcutAction, EditorKeyChord?>>,
    captureFocus: FocusRequester,
    shortcuts: EditorShortcuts,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
) {
    val action = items[index]
    // Keyed on `action`, so an open menu is closed again if a different action is shown at this
    // index.
    val menuExpanded = remember(action) { mutableStateOf(false) }
    val isCapturing = capturing.value == action
    // A capture still running for this row is ended when the row leaves composition.
    DisposableEffect(isCapturing, action) {
        // The effect is re-run whenever `isCapturing` flips, but this dispose only acts when
        // `capturing` still names this action. After a normal finish, or when another row starts
        // recording, the check fails and nothing is reset. The reset therefore runs only when the
        // row is disposed mid-recording, for example when it scrolls out of the lazy list.
        onDispose {
            if (isCapturing && capturing.value == action) {
                capturing.value = null
                captureFocused.value = false
                captureChord.value = null
                captureKey.value = null
                captureError.value = null
                captureInput.endShortcutCapture()
            }
        }
    }
    // `draft[action]` is null both for a missing key and for a disabled one, so `containsKey` is
    // what separates the two. For example, with `{A→null}` action A is disabled and customized,
    // while with `{}` it is neither.
    val disabled = draft.value.containsKey(action) && draft.value[action] == null
    val customized = action in draft.value
    // While this row records, a capture error takes precedence over the validation error for the
    // action; other rows show only validation errors.
    val rowError = if (isCapturing) captureError.value ?: validationErrors[action] else validationErrors[action]
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().height(34.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(action.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
            if (customized) {
                // The tag marks any draft entry; disabled entries get the disable label, custom
                // chords the changed label.
                Text(if (disabled) "停用" else "已改", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            if (isCapturing) {
                Box(
                    modifier = Modifier
                        .width(132.dp)
                        .height(28.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.extraSmall)
                        .border(1.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.extraSmall)
                        .focusRequester(captureFocus)
                        .onFocusChanged { state ->
                            val wasFocused = captureFocused.value
                            // Focus is tracked as a transition so that the box's initial unfocused
                            // state does not count; `captureFocused` is reset to false whenever a
                            // recording starts.
                            captureFocused.value = state.isFocused
                            // Losing focus while recording cancels the capture.
                            if (wasFocused && !state.isFocused && capturing.value == action && !saving.value) {
                                capturing.value = null
                                captureChord.value = null
                                captureKey.value = null
                                captureError.value = null
                                captureInput.endShortcutCapture()
                            }
                        }
                        .onPreviewKeyEvent { event ->
                            if (capturing.value != action || saving.value) return@onPreviewKeyEvent false
                            // Events are passed on unhandled once this row stops recording or a
                            // save is running. Key-up and other non-down events are consumed so
                            // they do not reach other handlers during capture.
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent true
                            if (event.key == Key.Escape) {
                                capturing.value = null
                                captureFocused.value = false
                                captureChord.value = null
                                captureKey.value = null
                                captureError.value = null
                                captureInput.endShortcutCapture()
                                return@onPreviewKeyEvent true
                            }
                            // The chord is resolved by `shortcuts.chordOf`; a null result leaves
                            // the recording open and waiting for a full chord.
                            val chord = shortcuts.chordOf(event)
                            // The raw key is stored even when no chord results, so the pressed key
                            // stays visible in shared state.
                            captureKey.value = event.key
                            captureChord.value = chord
                            // Modifier keys alone do not complete a chord yet.
                            if (chord == null) return@onPreviewKeyEvent true
                            // Map `+` replaces any earlier entry for this action, including a
                            // disabled one. Assigning a new map to the state is what notifies
                            // observers of the edit.
                            draft.value = draft.value + (action to chord)
                            // A new edit makes an earlier save failure stale, so that error is
                            // dropped.
                            saveError.value = null
                            capturing.value = null
                            captureFocused.value = false
                            captureChord.value = null
                            captureKey.value = null
                            captureError.value = null
                            captureInput.endShortcutCapture()
                            true
                        }
                        .focusable()
                        .semantics { contentDescription = action.title }
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Formats `captureChord` when it is set and otherwise shows a prompt to press
                    // a key combination.
                    Text(
                        text = captureChord.value?.let(shortcuts::format) ?: "按下组合键…",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            } else {
                // Starting a recording clears leftovers from any previous one, then hands input to
                // capture mode through `beginShortcutCapture`.
                OutlinedButton(
                    onClick = {
                        capturing.value = action
                        captureFocused.value = false
                        captureChord.value = null
                        captureKey.value = null
                        captureError.value = null
                        saveError.value = null
                        captureInput.beginShortcutCapture()
                    },
                    modifier = Modifier.width(132.dp).height(28.dp),
                    enabled = !saving.value,
                    shape = MaterialTheme.shapes.extraSmall,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                ) {
                    // A disabled entry shows a dash instead of the default chord because
                    // `containsKey` keeps the fallback to `chordFor` for actions with no draft
                    // entry.
                    val chord = if (draft.value.containsKey(action)) draft.value[action] else shortcuts.chordFor(action)
                    Text(
                        text = chord?.let(shortcuts::format) ?: "—",
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Box {
                IconButton(
                    onClick = { menuExpanded.value = true },
                    modifier = Modifier.size(28.dp),
                    enabled = !saving.value,
                ) {
                    Text("⋮")
                }
                DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                    // This does the same as clicking the chord button and also closes the menu
                    // first.
                    DropdownMenuItem(
                        text = { Text("录制") },
                        enabled = !saving.value,
                        onClick = {
                            menuExpanded.value = false
                            capturing.value = action
                            captureFocused.value = false
                            captureChord.value = null
                            captureKey.value = null
                            captureError.value = null
                            saveError.value = null
                            captureInput.beginShortcutCapture()
                        },
                    )
                    // Disabling stores an explicit null rather than removing the key, which would
                    // restore the default.
                    DropdownMenuItem(
                        text = { Text("停用") },
                        enabled = !saving.value,
                        onClick = {
                            menuExpanded.value = false
                            draft.value = draft.value + (action to null)
                            saveError.value = null
                        },
                    )
                    // Removing the key returns the action to `shortcuts.chordFor`. The item is
                    // only enabled when a draft entry exists, whether custom or disabled.
                    DropdownMenuItem(
                        text = { Text("恢复默认") },
                        enabled = customized && !saving.value,
                        onClick = {
                            menuExpanded.value = false
                            draft.value = draft.value - action
                            saveError.value = null
                        },
                    )
                }
            }
        }
        // The error line sits under the row, so the row's own height stays fixed at 34 dp.
        if (rowError != null) {
            Text(
                text = rowError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
