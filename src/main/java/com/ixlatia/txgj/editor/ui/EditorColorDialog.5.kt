package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.width
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

// The editor colour dialog: the dialog frame, its key handling and the surface that
// hosts the dialog's content.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorForegroundDialog(tools: EditorToolState, background: Boolean, onDismiss: () -> Unit) {
    val hex = remember { mutableStateOf("") }
    val validity: SnapshotStateMap<String, Boolean> = remember { mutableStateMapOf() }
    // Bumping this rebuilds every remembered value keyed on it.
    val resetVersion = remember { mutableIntStateOf(0) }
    val initial = remember(background, hex.value, tools.payload, resetVersion.intValue) { resolveInitialEditorColor(hex, tools, false).copy(alpha = 1f) }
    // Keyed on the same inputs as initial, so editing the hex text, a payload change or a reset
    // throws away any picker adjustment and restarts it from initial.
    val picker = remember(background, hex.value, tools.payload, resetVersion.intValue) { mutableStateOf(initial) }
    val nonTextFocused = remember(background, resetVersion.intValue) { mutableStateOf(false) }
    val planeFocus = remember(background, resetVersion.intValue) { FocusRequester() }
    // Alpha is always dropped, so only opaque colours are offered.
    val selected = picker.value.copy(alpha = 1f)
    val validHex = isValidHtmlTextColor(hex.value)
    // Back press never closes the dialog. The handler is rebuilt only when its keys change, so it
    // reads hex through the state holder to see the current text.
    BasicAlertDialog(properties = DialogProperties(dismissOnBackPress = false, usePlatformDefaultWidth = false), onDismissRequest = onDismiss, modifier = Modifier.width(560.dp).onKeyEvent(remember(onDismiss, validity, background, tools) { EditorForegroundKeyHandler(onDismiss, hex, validity, background, tools) })) {
        // A cached validity entry for this mode and hex wins over the direct format check.
        Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) { editorForegroundDialogSurfaceContent(
            background = background,
            planeFocus = planeFocus,
            picker = picker,
            hex = hex,
            nonTextFocused = nonTextFocused,
            selected = selected,
            validity = validity,
            tools = tools,
            onDismiss = onDismiss,
            validHex = validHex,
            initial = initial,
            resetVersion = resetVersion,
            valid = validity[colorValidityKey(background, hex.value)] ?: isValidHtmlTextColor(hex.value)
        ) }
    }
}
