/*
 * Renders the action area of a processing record's detail view: a caller-supplied summary, buttons
 * that open saved results, a save button and an overflow menu with save-as and delete. On each
 * composition the result files and display path decide whether the results count as saved locally.
 * That flag then decides which path can be opened, whether saving is offered and what the result
 * panel receives. Saving runs in a coroutine from the composition's scope: onConfirmSaveDirectory
 * picks a folder, onSaveResults writes into it, and the shared message host reports the outcome.
 * The private RecordOpenActions turns the openable path and its parent folder into open-file and
 * open-folder buttons.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.launch

/**
 * Only decides which actions to show and when; all file work goes through the callbacks. Its two
 * state flags are keyed on record.id, so a newly shown record starts with no save in progress and
 * the menu closed.
 */
@Composable
fun RecordDetailActions(
    record: ProcessingRecord,
    displayResultPath: Path?,
    resultFiles: List<File>,
    allowSaveAs: Boolean,
    onDeleteRequested: () -> Unit,
    onOpenPath: (Path) -> Unit,
    onConfirmSaveDirectory: suspend (File, Boolean) -> File?,
    onSaveResults: suspend (Path) -> Unit,
    summary: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    // While true, the save button, the menu button and every menu item are disabled, and
    // saveToLocal ignores further calls.
    var savingToLocal by remember(record.id) { mutableStateOf(false) }
    var moreExpanded by remember(record.id) { mutableStateOf(false) }
    val messageHostState = LocalAppMessageHost.current
    val scope = rememberCoroutineScope()
    // Read inside the save coroutine so it sees the id of the record shown now, not the one
    // captured when the save began.
    val currentRecordId by rememberUpdatedState(record.id)
    val displayPath = displayResultPath
    val hasResultFiles = resultFiles.isNotEmpty()
    // With result files, every file must fail isWorkbenchResultPath; one workbench path among them
    // makes this false. With no files, only displayPath counts, and a null displayPath gives
    // false.
    val savedToLocal = if (hasResultFiles) {
        resultFiles.all { file -> !file.toPath().isWorkbenchResultPath() }
    } else {
        displayPath != null && !displayPath.isWorkbenchResultPath()
    }
    // When savedToLocal holds with no result files, displayPath is non-null and passes the check.
    // So first() is only reached when resultFiles is non-empty, e.g. when displayPath is null but
    // all files are saved.
    val openablePath = if (savedToLocal) {
        displayPath
            ?.takeUnless(Path::isWorkbenchResultPath)
            ?: resultFiles.first().toPath()
    } else {
        null
    }
    // For a file such as /out/a.png this gives /out. It is null for a directory or when nothing is
    // openable. Files.isDirectory is false for a path that does not exist, so a missing path is
    // treated as a file.
    val openableLocation = openablePath
        ?.takeUnless { path -> Files.isDirectory(path) }
        ?.parent
    // Saving is offered only when result files exist, are not yet saved, and the record's status
    // is not active.
    val canSaveToLocal = hasResultFiles && !savedToLocal && !record.status.isActive

    // The save button calls this with forcePrompt false; the save-as menu item passes true. Both
    // pass it to onConfirmSaveDirectory unchanged.
    fun saveToLocal(forcePrompt: Boolean = false) {
        if (savingToLocal || resultFiles.isEmpty()) return
        savingToLocal = true
        scope.launch {
            try {
                try {
                    // Proposes a default folder under the user's home Pictures directory. A null
                    // result means no folder was chosen: the save ends with no message, and the
                    // finally block still clears the flag.
                    val directory = onConfirmSaveDirectory(
                        DesktopAppPaths.userHomeDirectory.resolve("Pictures").resolve("图像工具").toFile(),
                        forcePrompt
                    ) ?: return@launch
                    // The record shown may have changed while the directory prompt was open.
                    if (currentRecordId != record.id) return@launch
                    onSaveResults(directory.toPath())
                } catch (error: Exception) {
                    rethrowIfCancellation(error)
                    messageHostState.showMessage("保存失败：${error.localizedMessage ?: "未知错误"}", AppMessageType.Error)
                    return@launch
                }
                // Reached only when onSaveResults returned normally; both early returns above skip
                // the success message.
                messageHostState.showMessage("已保存到本地", AppMessageType.Success)
            } finally {
                // Runs on every exit, including early returns, failures, and cancellation of the
                // scope when this composable leaves composition.
                savingToLocal = false
            }
        }
    }

    // Kept as a lambda so the same buttons can be placed in either the stacked or the side-by-side
    // layout below.
    val actionButtons: @Composable () -> Unit = {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)
        ) {
            // openablePath is non-null only when savedToLocal is true, so open actions appear only
            // for saved results.
            if (openablePath != null) {
                RecordOpenActions(
                    openablePath = openablePath,
                    locationPath = openableLocation,
                    savedToLocal = savedToLocal,
                    onOpenPath = onOpenPath
                )
            }
            if (canSaveToLocal) {
                OutlinedButton(
                    onClick = { saveToLocal() },
                    modifier = Modifier.height(36.dp),
                    enabled = !savingToLocal,
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                    contentPadding = PaddingValues(
                        horizontal = tokens.layout.featureCardHorizontalPadding
                    )
                ) {
                    // While saving, the icon is swapped for a spinner of the same size and the
                    // label changes, so the button keeps a similar footprint.
                    if (savingToLocal) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(tokens.layout.navigationIconSize),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.SaveAlt,
                            contentDescription = null,
                            modifier = Modifier.size(tokens.layout.navigationIconSize),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Spacer(Modifier.width(tokens.layout.featureCardDescriptionGap))
                    Text(
                        if (savingToLocal) "保存中" else "保存",
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
            // The Box anchors the dropdown menu to the overflow button's position.
            Box {
                IconButton(
                    onClick = { moreExpanded = true },
                    modifier = Modifier.size(40.dp),
                    enabled = !savingToLocal
                ) {
                    Icon(
                        imageVector = Icons.Outlined.MoreHoriz,
                        contentDescription = "更多操作",
                        modifier = Modifier.size(txgjPcTokens().layout.secondaryActionIconSize)
                    )
                }
                DropdownMenu(
                    expanded = moreExpanded,
                    onDismissRequest = { moreExpanded = false }
                ) {
                    // Save-as is offered only for results already saved locally, when the caller
                    // allows it and the record is not active; it forces the folder prompt.
                    if (allowSaveAs && savedToLocal && !record.status.isActive) {
                        DropdownMenuItem(
                            text = { Text("另存为") },
                            onClick = {
                                moreExpanded = false
                                saveToLocal(true)
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Outlined.SaveAlt,
                                    contentDescription = null,
                                    modifier = Modifier.size(txgjPcTokens().layout.navigationIconSize)
                                )
                            },
                            enabled = !savingToLocal
                        )
                    }
                    // Closes the menu before calling onDeleteRequested.
                    DropdownMenuItem(
                        text = { Text("删除记录") },
                        onClick = { moreExpanded = false; onDeleteRequested() },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Outlined.DeleteOutline,
                                contentDescription = null,
                                modifier = Modifier.size(txgjPcTokens().layout.navigationIconSize)
                            )
                        },
                        enabled = !savingToLocal
                    )
                }
            }
        }
    }

    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Below 560 dp the summary sits above the buttons; at 560 dp or more they share one
            // row.
            if (maxWidth < 560.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    summary()
                    actionButtons()
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight gives the summary the row's leftover width after the action
                    // buttons are measured.
                    Box(Modifier.weight(1f)) {
                        summary()
                    }
                    actionButtons()
                }
            }
        }

        // Receives the openable path only for saved results, otherwise null.
        RecordResultPanel(if (savedToLocal) openablePath else null)
    }
}

/**
 * Shows at most three buttons: open the folder, open the path itself, and open its location. Which
 * ones appear depends on whether the results are saved and whether openablePath is a directory.
 */
@Composable
private fun RecordOpenActions(
    openablePath: Path,
    locationPath: Path?,
    savedToLocal: Boolean,
    onOpenPath: (Path) -> Unit
) {
    val tokens = txgjPcTokens()
    val openableIsDirectory = Files.isDirectory(openablePath)
    // A saved directory opens itself, a saved file opens its parent (locationPath), and unsaved
    // results get no folder button here. Example: saved /out/a.png opens /out.
    val directoryToOpen = when {
        savedToLocal && openableIsDirectory -> openablePath
        savedToLocal -> locationPath
        else -> null
    }

    val openButtonModifier = Modifier.height(36.dp)
    val buttonPadding = PaddingValues(
        horizontal = tokens.layout.featureCardHorizontalPadding,
        vertical = tokens.layout.featureCardDescriptionGap
    )

    if (directoryToOpen != null) {
        OutlinedButton(
            onClick = { onOpenPath(directoryToOpen) },
            modifier = openButtonModifier,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            contentPadding = buttonPadding
        ) {
            Icon(
                imageVector = Icons.Outlined.FolderOpen,
                contentDescription = null,
                modifier = Modifier.size(tokens.layout.navigationIconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(tokens.layout.featureCardDescriptionGap))
            Text("打开文件夹")
        }
    }

    // Skipped for a saved directory, because the folder button above already opens that same path.
    if (!(savedToLocal && openableIsDirectory)) {
        TextButton(
            onClick = { onOpenPath(openablePath) },
            modifier = openButtonModifier,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            contentPadding = buttonPadding
        ) {
            Icon(
                imageVector = if (openableIsDirectory) Icons.Outlined.FolderOpen else Icons.AutoMirrored.Outlined.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(tokens.layout.navigationIconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(tokens.layout.featureCardDescriptionGap))
            // openableIsDirectory can only be true here when the results are not saved, since the
            // saved-directory case was excluded above.
            Text(if (openableIsDirectory) "打开文件夹" else "打开文件")
        }
    }

    // For unsaved results, the parent folder gets its own button, placed after the open-path
    // button, when a parent exists.
    if (!savedToLocal && locationPath != null) {
        TextButton(
            onClick = { onOpenPath(locationPath) },
            modifier = openButtonModifier,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            contentPadding = buttonPadding
        ) {
            Icon(
                imageVector = Icons.Outlined.FolderOpen,
                contentDescription = null,
                modifier = Modifier.size(tokens.layout.navigationIconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(tokens.layout.featureCardDescriptionGap))
            Text("打开位置")
        }
    }
}
