/*
 * Wraps editor content in a desktop drop target that accepts dragged file lists through AWT and
 * shows a bordered overlay with a label while a drag hovers over it. The start lambda admits a
 * drag only when the area is enabled and the drag offers the Java file-list flavor. The remembered
 * target then switches the hover state and, on drop, either hands the dropped files to onFiles or
 * reports a read failure through onError.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.unit.dp
import java.awt.datatransfer.DataFlavor
import java.io.File

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun EditorFileDropArea(
    enabled: Boolean,
    label: String,
    onFiles: (List<File>) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Only the target callbacks change this flag, and it decides whether the overlay is drawn.
    var hovering by remember { mutableStateOf(false) }
    // The target and start lambda are created once, so they read these updated states to see the
    // latest enabled flag and callbacks without being rebuilt on recomposition.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnFiles by rememberUpdatedState(onFiles)
    val currentOnError by rememberUpdatedState(onError)
    val target = remember {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) {
                // If the area is disabled when the drag enters, the overlay stays hidden.
                hovering = currentEnabled
            }

            override fun onExited(event: DragAndDropEvent) {
                hovering = false
            }

            override fun onEnded(event: DragAndDropEvent) {
                hovering = false
            }

            override fun onDrop(event: DragAndDropEvent): Boolean {
                hovering = false
                // Enabled is checked again here because it may have turned false after the drag
                // started.
                if (!currentEnabled) return false
                return try {
                    // Only File elements are kept, so a list holding two files and one other
                    // object yields two files, and data that is not a list yields an empty list.
                    val files = event.awtTransferable
                        .getTransferData(DataFlavor.javaFileListFlavor)
                        .let { data -> (data as? List<*>)?.filterIsInstance<File>().orEmpty() }
                    // Returning false marks the drop as not accepted, and onFiles is never called
                    // with an empty list.
                    if (files.isEmpty()) {
                        false
                    } else {
                        currentOnFiles(files)
                        true
                    }
                } catch (error: Exception) {
                    // When the exception carries no message, a fixed fallback text is reported
                    // instead.
                    currentOnError(error.message ?: "无法读取拖入文件，请通过“打开”重试。")
                    false
                }
            }
        }
    }
    val startDragAndDrop = remember {
        { event: DragAndDropEvent ->
            val hasFiles = event.awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
            currentEnabled && hasFiles
        }
    }
    Box(
        modifier = modifier.dragAndDropTarget(
            shouldStartDragAndDrop = startDragAndDrop,
            target = target,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content is drawn first so the border and label appear on top of it.
        content()
        if (hovering) {
            // matchParentSize makes the border follow the content's size without making the Box
            // any larger.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(2.dp, MaterialTheme.colorScheme.primary),
            )
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.primaryContainer,
                shadowElevation = 6.dp,
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}
