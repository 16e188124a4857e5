/*
 * Renders one tile of a workbench track strip for a source file: a square thumbnail tile for
 * images and videos, or a wider tile in file mode. The caller owns selection and queue status, and
 * the tile only reports clicks and removal requests back through onClick and onRemove. Hover state
 * from a shared interaction source drives the animated container and border colours. Semantics
 * expose the tile as one selectable radio item with its position and status. A status badge and,
 * on the selected enabled tile, a remove button are drawn over the thumbnail or placeholder.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.foundation.image.isSupportedVideoFile
import com.ixlatia.txgj.pc.ui.components.displayNameWithVisibleExtension
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

/**
 * position and totalCount feed only the spoken description, so for the second of five tiles the
 * caller passes 2 and 5 and that is what gets announced.
 */
@Composable
fun ImageWorkbenchTrackItem(
    file: File,
    selected: Boolean,
    position: Int,
    totalCount: Int,
    fileMode: Boolean,
    enabled: Boolean,
    dimWhenDisabled: Boolean,
    status: SourceQueueStatus?,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    val tokens = txgjPcTokens()
    val layout = tokens.layout
    val state = tokens.state
    val shapes = MaterialTheme.shapes
    val colorScheme = MaterialTheme.colorScheme
    // isVideo decides the placeholder icon, the caption and the remove tooltip wording whenever no
    // thumbnail is shown.
    val isVideo = file.isSupportedVideoFile()
    // Only still images get a decoded thumbnail; videos and files show a placeholder icon.
    val thumbnail = rememberFileImageBitmap(if (!isVideo && !fileMode) file else null)
    val shape = shapes.small
    // Tiles are square with side editorImageTrackItemWidth, except in file mode, where the width
    // becomes WorkbenchFileTrackItemMaxWidth.
    val tileHeight = layout.editorImageTrackItemWidth
    val tileWidth = if (fileMode) WorkbenchFileTrackItemMaxWidth else tileHeight
    // The same remembered source is handed to the Surface, so the hover events it records reach
    // collectIsHoveredAsState below and survive recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val thumbnailFocusRequester = remember { FocusRequester() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Selection wins over hover, so a hovered selected tile keeps primaryContainer, and each
    // change fades over 160 ms.
    val containerColor by animateColorAsState(
        targetValue = when {
            selected -> colorScheme.primaryContainer
            hovered -> colorScheme.surfaceContainer
            else -> colorScheme.surfaceContainerLow
        },
        animationSpec = tween(durationMillis = 160)
    )
    // The border uses the same precedence, and only the selected tile gets the full-opacity
    // primary colour, paired with the thicker stroke set below.
    val borderColor by animateColorAsState(
        targetValue = when {
            selected -> colorScheme.primary
            hovered -> colorScheme.outline.copy(alpha = state.hoverBorderAlpha)
            else -> colorScheme.outlineVariant.copy(alpha = state.weakBorderAlpha)
        },
        animationSpec = tween(durationMillis = 160)
    )
    // Focus is requested before the caller is notified, and the requester is attached to this same
    // Surface, so clicking moves keyboard focus onto the clicked tile.
    Surface(
        onClick = {
            thumbnailFocusRequester.requestFocus()
            onClick()
        },
        modifier = Modifier
            .focusRequester(thumbnailFocusRequester)
            .widthIn(max = WorkbenchFileTrackItemMaxWidth)
            .width(tileWidth)
            .height(tileHeight)
            .alpha(if (enabled || !dimWhenDisabled) 1f else state.disabledContentAlpha)
            .semantics(mergeDescendants = true) {
                contentDescription = buildString {
                    // Combines the file name, position and total, and appends the status text when
                    // a status exists, including Pending.
                    append("${file.name}，第 $position 项，共 $totalCount 项")
                    if (status != null) append("，${status.text}")
                }
                // The radio role plus the selected flag describes the strip as a single-choice
                // list.
                role = Role.RadioButton
                this.selected = selected
            },
        enabled = enabled,
        shape = shape,
        color = containerColor,
        contentColor = if (selected) colorScheme.onPrimaryContainer else colorScheme.onSurface,
        border = BorderStroke(
            width = if (selected) layout.editorActiveCropFrameStrokeWidth else layout.editorCropperBorderWidth,
            color = borderColor
        ),
        interactionSource = interactionSource
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape),
            contentAlignment = Alignment.TopStart
        ) {
            // When no bitmap is available, which includes every video tile and every file-mode
            // tile, a placeholder column is drawn instead.
            if (thumbnail != null) {
                // The bitmap is inset by twice the border width and fitted whole, so the border
                // stays visible around it.
                Image(
                    bitmap = thumbnail,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(all = layout.editorCropperBorderWidth * 2)
                        .clip(shapes.extraSmall),
                    contentScale = ContentScale.Fit
                )
            } else {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = layout.featureCardDescriptionGap),
                    verticalArrangement = Arrangement.spacedBy(layout.editorCropperBorderWidth * 2),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // fileMode is checked first, so a video shown in file mode still gets the
                    // document icon.
                    val placeholderIcon = when {
                        fileMode -> Icons.Outlined.Description
                        isVideo -> Icons.Outlined.Movie
                        else -> Icons.Outlined.PhotoLibrary
                    }
                    Icon(
                        imageVector = placeholderIcon,
                        contentDescription = null,
                        modifier = Modifier.size(layout.navigationIconSize),
                        tint = if (fileMode || isVideo) {
                            colorScheme.onSurfaceVariant
                        } else {
                            colorScheme.onSurfaceVariant.copy(alpha = state.placeholderAlpha)
                        }
                    )
                    if (fileMode || isVideo) {
                        // File mode shows the name through displayNameWithVisibleExtension(false,
                        // 10), and videos show a fixed label; both are clipped to one ellipsized
                        // line.
                        Text(
                            text = if (fileMode) file.displayNameWithVisibleExtension(false, 10) else "视频",
                            style = MaterialTheme.typography.labelSmall,
                            color = colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // A Pending status draws no badge, although its text still appears in the tile
            // description.
            if (status != null && status != SourceQueueStatus.Pending) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(layout.featureCardDescriptionGap),
                    shape = shapes.extraSmall,
                    color = colorScheme.surface
                ) {
                    Icon(
                        imageVector = status.icon,
                        contentDescription = status.text,
                        modifier = Modifier
                            .padding(layout.editorCropperBorderWidth)
                            .size(layout.resourceManagerNavigationIconSize),
                        tint = status.color(colorScheme)
                    )
                }
            }
            // The remove button exists only on the selected enabled tile, so a file must be
            // selected before it can be removed.
            if (enabled && selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(all = layout.editorCropperBorderWidth * 2)
                ) {
                    ImageWorkbenchTooltip(
                        text = when {
                            fileMode -> "移除 PDF"
                            isVideo -> "移除视频"
                            else -> "移除图片"
                        },
                        content = {
                            IconButton(
                                onClick = onRemove,
                                modifier = Modifier.size(28.dp)
                            ) {
                                // The description includes the file name, so each tile's close
                                // button is announced distinctly.
                                Icon(
                                    imageVector = Icons.Outlined.Close,
                                    contentDescription = "移除 ${file.name}",
                                    modifier = Modifier.size(12.dp),
                                    tint = colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
