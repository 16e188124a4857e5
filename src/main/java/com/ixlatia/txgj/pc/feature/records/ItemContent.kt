/*
 * Renders one grid cell of the records list. It takes the file at the given index, works out
 * whether it is selected and has an original, and hands these to RecordImageTile along with
 * remembered callbacks. Selection is shared through selectedPath: SelectPathAction writes the
 * clicked file's absolute path, and every cell compares against it.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

class ItemContent(
    private val items: List<File>,
    private val hasOriginal: (File) -> Boolean,
    private val onAction: (File, RecordFileAction) -> Unit,
    private val uniqueFiles: List<File>,
    private val selectedPath: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index comes from the grid and must lie within items, or this list access throws.
        val file = items[index]
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            val isSelected = selectedPath.value == file.absolutePath
            val hasOriginalFile = hasOriginal(file)
            // Keyed on file (and on onAction below), so the same callback objects are reused
            // across recompositions until those inputs change.
            val onSelect = remember(file) { SelectPathAction(file, selectedPath) }
            val onFileAction = remember(onAction, file) { FileActionHandler(onAction, file) }
            // A lone image is capped in width instead of stretching across the grid.
            val tileModifier = if (uniqueFiles.size == 1) {
                Modifier
                    .widthIn(max = 320.dp)
                    .fillMaxWidth()
            } else {
                Modifier.fillMaxWidth()
            }
            RecordImageTile(
                file = file,
                isSelected = isSelected,
                hasOriginal = hasOriginalFile,
                onSelect = onSelect,
                onAction = onFileAction,
                modifier = tileModifier,
            )
        }
    }
}
