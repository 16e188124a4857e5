/*
 * Shows a modal dialog that edits either the foreground or the background color. An HSV picker and
 * a hex text field stay in sync: each picker change rewrites the hex text, and each hex edit that
 * parses moves the picker. The tool state is written only when the dialog is confirmed. While the
 * dialog is shown, it keeps the canvas input's dialog cursor flag set and passes color plane focus
 * on to that input. Confirm is enabled only while the hex text parses, has no IME composition
 * pending and every recorded field check passed.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * The `background` flag picks which tool color is read at the start and which setter is called on
 * confirm. `onDismiss` runs after confirm, on the secondary button and on a dismiss request.
 */
@Composable
fun EditorForegroundDialog(
    tools: EditorToolState,
    background: Boolean,
    onDismiss: () -> Unit
) {
    // `remember` has no keys here, so the starting color is captured on first composition only.
    // Later tool changes do not move it, and both restore and `contractColor` use this captured
    // value.
    val initial = remember {
        if (background) tools.backgroundColor
        else tools.color
    }
    var picker by remember { mutableStateOf(editorPickerColor(initial)) }
    var hex by remember {
        mutableStateOf(TextFieldValue(canonicalEditorColor(initial)))
    }
    // This counter is the key for the `validity` map. Changing it throws the old map away and
    // starts a fresh empty one.
    var resetVersion by remember { mutableIntStateOf(0) }
    // Field validity is tracked per reset version; a new version starts with an empty map.
    val validity = remember(resetVersion) {
        mutableStateMapOf<Any, Boolean>()
    }
    val selected = picker.color
    // Worked out again on every recomposition from the current text. Any text that fails to parse
    // turns this false and shows the error label.
    val validHex = parseEditorColorValue(hex.text) != null
    // Committing requires a parseable hex value, no pending IME composition and every field valid.
    val valid = validHex && hex.composition == null && validity.values.all { it }
    val planeFocus = remember { FocusRequester() }
    var nonTextFocused by remember { mutableStateOf(false) }
    val window = LocalEditorWindow.current
    // A new input is built when the window changes. The effect below is keyed on it, so the old
    // input's cursor flag is cleared and the new one's is set.
    val pickerInput = remember(window) { EditorCanvasInput(window, true) }
    DisposableEffect(pickerInput) {
        pickerInput.setDialogCursorActive(true)
        onDispose { pickerInput.setDialogCursorActive(false) }
    }
    // Runs after every successful composition, so the canvas focus flag always matches the latest
    // color plane focus state.
    SideEffect { pickerInput.setCanvasFocused(nonTextFocused) }
    // Keyed on `Unit`, so it runs once and gives the color plane first focus when the dialog
    // opens.
    LaunchedEffect(Unit) { planeFocus.requestFocus() }
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides 28.dp
    ) {
        // Confirm commits `picker.color`; a parseable hex value typed into the field moves the
        // picker, and the hex text also gates whether confirm is enabled.
        FluentDialog(
            title = if (background) "背景色" else "前景色",
            contentWidth = 420.dp,
            onDismissRequest = onDismiss,
            primaryButtonKey = SHORTCUT_DIALOG_PRIMARY,
            enableDialogShortcuts = false,
            primaryButtonText = "确定",
            primaryButtonHighlighted = true,
            primaryButtonEnabled = valid,
            onPrimaryClick = {
                val color = picker.color
                if (background) tools.setBackgroundColorPreserving(color, EditorColorApplyMode.Commit)
                else tools.setColorValue(color, EditorColorApplyMode.Commit)
                onDismiss()
            },
            onSecondaryClick = onDismiss,
            content = {
                Column(
                    Modifier
                        .width(368.dp)
                        .padding(top = 8.dp)
                        .semantics { contentDescription = "用户自定义颜色" },
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    HsvColorPicker(
                        pickerColor = picker,
                        contractColor = initial,
                        onPickerColorChange = { next ->
                            val previous = picker.color
                            picker = next
                            val color = next.color
                            if (color != previous) {
                                // The hex text is rewritten only when the color really changed, so
                                // a picker update with the same color leaves the user's typing
                                // alone. `copy` keeps the composition and collapses the selection
                                // at offset 8.
                                hex = hex.copy(
                                    text = canonicalEditorColor(color),
                                    selection = TextRange(8)
                                )
                            }
                        },
                        onRestoreContractColor = {
                            picker = editorPickerColor(initial)
                            hex = TextFieldValue(canonicalEditorColor(initial))
                        },
                        colorPlaneFocusRequester = planeFocus,
                        onColorPlaneFocusStateChange = { focused ->
                            nonTextFocused = focused
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Text is uppercased before parsing. If the text does not parse, the picker
                    // keeps its last color while `validHex` disables confirm.
                    OutlinedTextField(
                        value = hex,
                        onValueChange = { next ->
                            hex = next.uppercaseAsciiColor()
                            parseEditorColorValue(hex.text)?.let { picker = editorPickerColor(it) }
                        },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().imeSurrogateVerification(sharedVerifier) { acceptance ->
                            validity[acceptance.key] = acceptance.accepted
                            // If the key's version is 0, resetVersion becomes 1. Recomposition
                            // then creates a new empty map, and the entry just written stays in
                            // the discarded one.
                            if (acceptance.accepted) resetVersion = acceptance.key.resetVersion + 1
                        },
                        label = "十六进制颜色",
                        error = if (validHex) null else EditorColorBackend.strings.invalidHex
                    )
                }
            })
    }
}
