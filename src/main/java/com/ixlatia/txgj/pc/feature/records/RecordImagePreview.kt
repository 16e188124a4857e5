/*
 * Shows a record's processed image files as a scrollable grid of selectable tiles, each with its
 * own context menu. RecordProcessedImagesPreview removes duplicate files by absolute path and
 * holds the one selected path and the grid scroll state for the current record id. It works out a
 * column count from the available width, and each file becomes a RecordImageTile that reports
 * selection upward and passes its actions, paired with its file, to onAction. A tile checks on the
 * IO dispatcher whether its file exists, and this result gates preview, copy, the keyboard
 * shortcuts and most menu entries; the check runs again each time the menu opens.
 * RecordImageMenuItems builds the menu entries from that existence flag, from hasOriginal, and
 * from whether the path is a workbench result.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun RecordProcessedImagesPreview(
    files: List<File>,
    recordId: Long,
    onAction: (File, RecordFileAction) -> Unit,
    hasOriginal: (File) -> Boolean,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // distinctBy keeps the first File for each absolute path, so repeated paths collapse into one
    // tile. The grid below uses absolutePath as its item key, and lazy grids require keys to be
    // unique.
    val safeFiles = remember(files) { files.distinctBy { it.absolutePath } }
    // Everything remembered inside this block is thrown away when recordId changes. Switching
    // records therefore starts with no selection and the grid scrolled to the top.
    key(recordId) {
        var selectedPath by remember { mutableStateOf<String?>(null) }
        val gridState = rememberLazyGridState()

        // Runs on first composition and whenever the deduplicated list changes. If the selected
        // file has gone, or the list is empty, the selection is cleared so no tile is shown as
        // selected for a stale path.
        LaunchedEffect(safeFiles) {
            if (safeFiles.none { it.absolutePath == selectedPath }) {
                selectedPath = null
            }
        }

        BoxWithConstraints(modifier = modifier.fillMaxSize()) {
            // Takes off the end padding given to the grid below, so the column maths uses the
            // width the tiles can actually fill. It is clamped at zero for very narrow layouts.
            val availableWidth = (maxWidth - RecordPreviewItemGap).coerceAtLeast(0.dp)
            // A single file gets one full-width column. Otherwise the column count is the width
            // divided by one thumbnail plus one gap, rounded and clamped to 1..5. At maxWidth
            // 800dp: (788 + 12) / 182 ≈ 4.40, which gives 4 columns. At 0dp: 12 / 182 rounds to 0,
            // which is raised to 1.
            val columns = if (safeFiles.size == 1) {
                1
            } else {
                val columnWithGap = RecordPreviewThumbnailTargetWidth + RecordPreviewItemGap
                ((availableWidth + RecordPreviewItemGap) / columnWithGap)
                    .roundToInt()
                    .coerceIn(1, 5)
            }
            val bottomPadding = RecordPreviewItemGap

            // The end padding leaves a strip along the end edge, and the VerticalScrollbar aligned
            // to CenterEnd is drawn there.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                state = gridState,
                contentPadding = PaddingValues(bottom = bottomPadding),
                verticalArrangement = Arrangement.spacedBy(RecordPreviewItemGap),
                horizontalArrangement = Arrangement.spacedBy(RecordPreviewItemGap),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = RecordPreviewItemGap),
            ) {
                // The header and footer take the whole row through maxLineSpan. Each has a fixed
                // string key and its own contentType, so they are not recycled as image tiles.
                if (header != null) {
                    item(
                        key = "record-preview-header",
                        span = { GridItemSpan(maxLineSpan) },
                        contentType = "header",
                    ) {
                        header()
                    }
                }
                // Tiles are keyed by absolute path, so per-tile state (existence check, menu,
                // size) stays with its file when the list is reordered. Only the tile whose path
                // equals selectedPath is drawn as selected.
                items(
                    items = safeFiles,
                    key = { it.absolutePath },
                    contentType = { "image" },
                ) { file ->
                    RecordImageTile(
                        file = file,
                        selected = file.absolutePath == selectedPath,
                        hasOriginal = hasOriginal(file),
                        onSelect = { selectedPath = file.absolutePath },
                        onAction = { action -> onAction(file, action) },
                    )
                }
                if (footer != null) {
                    item(
                        key = "record-preview-footer",
                        span = { GridItemSpan(maxLineSpan) },
                        contentType = "footer",
                    ) {
                        footer()
                    }
                }
            }
            // Shares gridState with the grid, so the scrollbar follows and drives the same scroll
            // position.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(gridState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

/**
 * One thumbnail card: the image or a placeholder, the file name, a "more" button, keyboard
 * shortcuts, a right-click or long-press context menu, and the selection border.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun RecordImageTile(
    file: File,
    selected: Boolean,
    hasOriginal: Boolean,
    onSelect: () -> Unit,
    onAction: (RecordFileAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val tileFocusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // isFocused is true only when the Surface itself holds focus, and it gates the keyboard
    // shortcuts. hasFocus is also true when a child such as the more button is focused, and it
    // keeps that button visible.
    var isFocused by remember { mutableStateOf(false) }
    var hasFocus by remember { mutableStateOf(false) }
    // Three states: null means the check is pending, true or false is the last result. It is keyed
    // by path, so a new file starts unknown again. Actions guarded by fileExists == true stay off
    // while it is null.
    var fileExists by remember(file.absolutePath) { mutableStateOf<Boolean?>(null) }
    // Keyed by path, so the menu closes if the tile is recomposed for a different file.
    var menuExpanded by remember(file.absolutePath) { mutableStateOf(false) }
    var menuOffset by remember { mutableStateOf(DpOffset.Zero) }
    var tileSize by remember { mutableStateOf(IntSize.Zero) }
    // Computed once per path. Workbench result paths hide the reveal, copy-path, rename and trash
    // entries in the menu.
    val canModifyFile = remember(file.absolutePath) { !file.toPath().isWorkbenchResultPath() }
    val bitmap = rememberFileImageBitmap(file, 640)
    // The first existence check runs on Dispatchers.IO to keep file-system access off the UI
    // thread. It runs again when the path changes.
    LaunchedEffect(file.absolutePath) {
        fileExists = withContext(Dispatchers.IO) { file.isFile }
    }
    // Selects and focuses the tile, so the Ctrl/Cmd+C shortcut applies to it once the menu closes.
    // It then resets fileExists to null, which disables the menu entries until a fresh check
    // completes.
    val openTileMenu: (DpOffset) -> Unit = { offset ->
        onSelect()
        tileFocusRequester.requestFocus()
        menuOffset = offset
        menuExpanded = true
        fileExists = null
        scope.launch {
            // Launched in the tile's composition scope, so the check is cancelled if the tile
            // leaves composition. If the file still exists, the result turns the gated entries
            // back on.
            fileExists = withContext(Dispatchers.IO) { file.isFile }
        }
    }
    // Opens the menu next to the "more" button at the tile's top-right corner.
    val openButtonMenu: () -> Unit = {
        val x = with(density) { tileSize.width.toDp() - 40.dp }.coerceAtLeast(0.dp)
        openTileMenu(DpOffset(x, 0.dp))
    }

    // tileSize is kept in pixels. openButtonMenu turns the width into dp and subtracts the 40dp
    // button: a 600px tile at density 2 gives x = 300dp − 40dp = 260dp. The secondary-click
    // handler uses the height for its y offset.
    Box(modifier = modifier.onSizeChanged { tileSize = it }) {
        // A selected tile gets a 2dp primary border. Otherwise the border is 1dp outlineVariant,
        // with the hover alpha while hovered and the weak alpha otherwise.
        Surface(
            shape = MaterialTheme.shapes.small,
            color = colorScheme.surfaceContainerLow,
            border = BorderStroke(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) colorScheme.primary else colorScheme.outlineVariant.copy(alpha = if (isHovered) tokens.state.hoverBorderAlpha else tokens.state.weakBorderAlpha),
            ),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(tileFocusRequester)
                .onFocusChanged { focusState ->
                    isFocused = focusState.isFocused
                    hasFocus = focusState.hasFocus
                    // Any focus on the Surface itself, by Tab or by click, also selects the tile,
                    // so selection follows keyboard focus.
                    if (focusState.isFocused) {
                        onSelect()
                    }
                }
                .onPreviewKeyEvent { event ->
                    val modifierPressed = if (DesktopPlatform.current == DesktopPlatform.MacOs) {
                        event.isMetaPressed
                    } else {
                        event.isCtrlPressed
                    }
                    when {
                        // Consumed on both KeyDown and KeyUp, but it acts only on KeyUp, so one
                        // press copies once. The event is still consumed while the file is missing
                        // or unconfirmed.
                        isFocused && event.key == Key.C && modifierPressed -> {
                            if (event.type == KeyEventType.KeyUp && fileExists == true) {
                                onAction(RecordFileAction.CopyImage)
                            }
                            true
                        }
                        // Same pattern for Enter, which opens the preview. Returning true consumes
                        // the event, so handlers further along the modifier chain do not receive
                        // it.
                        isFocused && event.key == Key.Enter -> {
                            if (event.type == KeyEventType.KeyUp && fileExists == true) {
                                onAction(RecordFileAction.Preview)
                            }
                            true
                        }
                        else -> false
                    }
                }
                .onPointerEvent(PointerEventType.Press) { event ->
                    // Secondary click opens the context menu at the pointer position.
                    if (event.buttons.isSecondaryPressed) {
                        // The press position is relative to the tile, and y is measured from the
                        // tile's bottom edge: a press 50px below the top of a 300px tile gives
                        // −250px before conversion to dp.
                        val position = event.changes.firstOrNull()?.position
                        if (position != null) {
                            openTileMenu(
                                DpOffset(
                                    x = with(density) { position.x.toDp() },
                                    y = with(density) { (position.y - tileSize.height).toDp() },
                                ),
                            )
                            // Marks every change of this press as consumed for the other pointer
                            // handlers.
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
                .semantics { this.selected = selected }
                .hoverable(interactionSource)
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = ripple(),
                    onClickLabel = "选中 " + file.name,
                    role = Role.Button,
                    onLongClickLabel = "更多操作",
                    onLongClick = openButtonMenu,
                    onDoubleClick = {
                        onSelect()
                        if (fileExists == true) {
                            // Nothing happens while existence is unknown or false; only a
                            // confirmed file opens the preview.
                            onAction(RecordFileAction.Preview)
                        }
                    },
                    onClick = {
                        onSelect()
                        tileFocusRequester.requestFocus()
                    },
                ),
        ) {
            Column {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(4f / 3f)
                        .padding(RecordPreviewImagePadding),
                    contentAlignment = Alignment.Center,
                ) {
                    // While the check is pending (null), an already loaded bitmap is still shown.
                    // Only a confirmed missing file replaces it with the placeholder.
                    if (bitmap != null && fileExists != false) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = file.name,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                Icons.Outlined.Description,
                                contentDescription = null,
                                tint = colorScheme.onSurfaceVariant,
                            )
                            // The text depends only on fileExists: "missing" when it is false, and
                            // "no preview" both when no bitmap loaded and while the check is
                            // pending.
                            Text(
                                text = if (fileExists == false) "文件不存在" else "暂无预览",
                                style = MaterialTheme.typography.bodySmall,
                                color = colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = RecordPreviewImagePadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        ImageWorkbenchTooltip(file.name) {
                            Text(
                                text = file.name,
                                color = colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The 40dp box is always laid out, even when the button is hidden, so the
                    // name's width does not change on hover.
                    Box(
                        modifier = Modifier.size(40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The button appears while the tile is hovered, while focus is on the tile
                        // or inside it, or while the menu is open, so it does not vanish under the
                        // open menu.
                        if (isHovered || hasFocus || menuExpanded) {
                            ImageWorkbenchTooltip("更多操作") {
                                IconButton(
                                    onClick = openButtonMenu,
                                    modifier = Modifier.size(40.dp),
                                ) {
                                    Icon(
                                        Icons.Outlined.MoreVert,
                                        contentDescription = file.name + "：更多操作",
                                        modifier = Modifier.size(18.dp),
                                        tint = colorScheme.outline,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each menu action closes the menu before it is forwarded. fileExists == true turns a
        // pending null into false, so gated entries stay disabled until the recheck completes.
        RecordContextMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
            offset = menuOffset,
        ) {
            RecordImageMenuItems(
                fileExists = fileExists == true,
                hasOriginal = hasOriginal,
                canModifyFile = canModifyFile,
                onAction = { action ->
                    menuExpanded = false
                    onAction(action)
                },
            )
        }
    }
}

/**
 * Builds the menu entries in a fixed order. The entries that depend on the file being present are
 * disabled, not hidden, when it is missing or unconfirmed.
 */
@Composable
private fun RecordImageMenuItems(
    fileExists: Boolean,
    hasOriginal: Boolean,
    canModifyFile: Boolean,
    onAction: (RecordFileAction) -> Unit,
) {
    RecordContextMenuItem("查看图片", Icons.Outlined.Visibility, { onAction(RecordFileAction.Preview) }, enabled = fileExists)
    if (hasOriginal) {
        // Shown only when hasOriginal is true, and not gated on fileExists.
        RecordContextMenuItem("查看原图", Icons.Outlined.Image, { onAction(RecordFileAction.PreviewOriginal) })
    }
    if (canModifyFile) {
        // Hidden for workbench result paths. Shown but disabled when the file is not confirmed to
        // exist.
        RecordContextMenuItem("在文件夹中显示", Icons.Outlined.FolderOpen, { onAction(RecordFileAction.Reveal) }, enabled = fileExists)
    }
    RecordContextMenuDivider()
    RecordContextMenuItem(
        title = "复制",
        icon = Icons.Outlined.ContentCopy,
        shortcut = if (DesktopPlatform.current == DesktopPlatform.MacOs) "⌘C" else "Ctrl+C",
        enabled = fileExists,
        onClick = { onAction(RecordFileAction.CopyImage) },
    )
    RecordContextMenuItem("保存到…", Icons.Outlined.SaveAlt, { onAction(RecordFileAction.SaveAs) }, enabled = fileExists)
    if (canModifyFile) {
        // Copying the path is not gated on fileExists. The second divider and the rename and trash
        // entries appear only for modifiable paths, so workbench results show a shorter menu with
        // a single divider.
        RecordContextMenuItem("复制路径", Icons.Outlined.Link, { onAction(RecordFileAction.CopyPath) })
        RecordContextMenuDivider()
        RecordContextMenuItem("重命名", Icons.Outlined.DriveFileRenameOutline, { onAction(RecordFileAction.Rename) }, enabled = fileExists)
        RecordContextMenuItem("移到废纸篓", Icons.Outlined.Delete, { onAction(RecordFileAction.Trash) }, enabled = fileExists)
    }
}

/**
 * Used for the spacing between items, the grid's end and bottom padding, and the column-count
 * calculation.
 */
private val RecordPreviewItemGap = 12.dp
private val RecordPreviewImagePadding = 12.dp
/**
 * The width that thumbnails aim for, not a fixed width. Columns are rounded and clamped, so real
 * tiles come out wider or narrower than this.
 */
private val RecordPreviewThumbnailTargetWidth = 170.dp
