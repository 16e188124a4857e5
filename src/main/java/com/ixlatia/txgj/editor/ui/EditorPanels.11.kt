package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

// Confirm button of the rename dialog; only enabled while the layer still exists and is not locked.
@Composable
private fun EditorRenameLayerConfirmButton(
    snapshot: EditorSnapshot,
    layer: EditorLayer,
    busy: Boolean,
    draftName: String,
    onConfirm: () -> Unit,
) {
    TextButton(
        onClick = onConfirm,
        enabled = !busy && draftName.isNotBlank() && snapshot.supports("rename_layer") &&
            snapshot.layers.firstOrNull { it.id == layer.id }?.let { !snapshot.editorLayerLocked(it) } == true,
    ) {
        Text(strings.editorRenameLayer)
    }
}

@Composable
private fun EditorRenameLayerCancelButton(
    onCancel: () -> Unit,
) {
    TextButton(
        onClick = onCancel,
    ) {
        Text(strings.commonCancel)
    }
}

@Composable
private fun EditorRenameLayerControls(
    layer: EditorLayer,
    nameState: MutableState<String>,
    renameFocus: FocusRequester,
    renameFieldFocused: MutableState<Boolean>,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    var draftName by nameState
    // Whitespace-only names count as blank, so they show the error text and also leave the confirm
    // button disabled.
    EditorCompactField(
        value = draftName,
        onValueChange = { draftName = it },
        modifier = Modifier.fillMaxWidth().focusRequester(renameFocus)
            .onFocusChanged { renameFieldFocused.value = it.isFocused },
        isError = draftName.isBlank(),
        onSubmit = onConfirm,
        onCancel = onCancel,
        supportingText = if (draftName.isBlank()) "图层名称不能为空" else null,
    )
    // Keyed on layer.id, so focus is requested again when the dialog switches to another layer,
    // not on every recomposition.
    LaunchedEffect(layer.id) { renameFocus.editorRequestFocusDeferredRepeated() }
}

// Checkerboard backdrop drawn behind layer thumbnails.
private fun DrawScope.drawThumbnailChecker() {
    val cell = 4.dp.toPx()
    val rows = (size.height / cell).toInt()
    val columns = (size.width / cell).toInt()
    // Ranges are inclusive so a partial cell at the right and bottom edges is still filled; with a
    // 10 px height and 4 px cells, rows is 2 and three rows cover 12 px.
    for (row in 0..rows) for (column in 0..columns) {
        // Cells whose row and column sum is even take the darker grey, so neighbouring cells
        // always alternate.
        drawRect(
            color = if ((row + column) % 2 == 0) Color(0xFF4C4C4C) else Color(0xFF595959),
            topLeft = Offset(column * cell, row * cell),
            size = Size(cell, cell),
        )
    }
}
