/*
 * Renders a clickable card for picking one reference image file: it shows a thumbnail, the file
 * name and a status line, and reports the chosen path to the caller as a string. All display state
 * comes from the `value` path and the caller-supplied `readable` flag, where null means the image
 * is still being read and false means reading failed. Clicking the card opens the app overlay's
 * resource manager in single-image mode, and the first picked file's absolute path goes out
 * through `onValueChange`. The close button sends an empty string instead. A private thumbnail
 * composable draws the image, a spinner or a placeholder icon from flags the card computes, and
 * the dp constants at the end size both the normal and compact layouts.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.feature.image.workbench.components.rememberResultImageInfo
import com.ixlatia.txgj.pc.ui.components.ImageResourceManagerSelectionMode
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import com.ixlatia.txgj.pc.ui.components.rememberFileImageBitmap
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import java.util.Locale

@Composable
fun PresetReferenceImageCard(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    emptyTitle: String,
    emptyDescription: String,
    modifier: Modifier,
    readable: Boolean?,
    enabled: Boolean = true,
    compact: Boolean = false
) {
    val tokens = txgjPcTokens()
    val appOverlay = LocalAppOverlay.current
    // Updated state lets the picker lambda and its result callback, which may run after later
    // recompositions, read the latest `enabled` and callback. If the card becomes disabled while
    // the overlay is open, the selection is dropped.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // Trimming turns a whitespace-only value into no selection (null). Keying on `value` rebuilds
    // the File only when the path string changes.
    val selectedFile = remember(value) { value.trim().takeIf { it.isNotEmpty() }?.let(::File) }
    // Non-null only when the path names an existing regular file. A missing path or a directory
    // fails `isFile`.
    val validFile = selectedFile?.takeIf { it.isFile }
    // A path was given, but it is not a readable file or the caller reported `readable == false`.
    // For example, a missing "/tmp/x.png" gives a non-null selectedFile and a null validFile, so
    // readFailed is true and reading is false.
    val readFailed = selectedFile != null && (validFile == null || readable == false)
    // The read is in progress only while the file exists and `readable` is still unknown. With
    // `readable == true`, neither reading nor readFailed holds.
    val reading = validFile != null && readable == null
    // The bitmap and the info are both keyed on validFile, so a path that is not a regular file is
    // never handed to them.
    val imageBitmap = rememberFileImageBitmap(validFile)
    val imageInfo = rememberResultImageInfo(validFile)
    val interactionSource = remember { MutableInteractionSource() }
    // Hover drives both the container colour and the border colour below.
    val hovered by interactionSource.collectIsHoveredAsState()
    val openPicker = {
        if (currentEnabled) {
            // The picker opens in the current file's folder with that file preselected. With no
            // valid file, the directory is null and the preselection list is empty.
            appOverlay.showResourceManager(
                title = label,
                selectionMode = ImageResourceManagerSelectionMode.SingleImage,
                initialDirectory = validFile?.parentFile,
                initialSelectedFiles = listOfNotNull(validFile)
            ) { selected ->
                if (currentEnabled) {
                    // Only the first picked file is used. An empty selection leaves the value
                    // unchanged.
                    selected.firstOrNull()?.let { file ->
                        currentOnValueChange(file.absolutePath)
                    }
                }
            }
        }
    }
    // The whole surface is the click target. Merging descendants exposes the label, name and
    // status as a single button node to accessibility services.
    Surface(
        onClick = openPicker,
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                role = Role.Button
            },
        enabled = enabled,
        shape = if (compact) MaterialTheme.shapes.small else MaterialTheme.shapes.medium,
        color = when {
            // Compact hover only highlights when enabled. The non-compact hover branch below does
            // not test `enabled`.
            compact && hovered && enabled ->
                MaterialTheme.colorScheme.surfaceContainerHigh
            compact ->
                MaterialTheme.colorScheme.surface

            hovered ->
                MaterialTheme.colorScheme.primaryContainer.copy(
                    alpha = tokens.state.hoverContainerAlpha
                )

            else ->
                MaterialTheme.colorScheme.surfaceVariant.copy(
                    alpha = tokens.state.editorControlIdleContainerAlpha
                )
        },
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(
            width = tokens.layout.editorCropperBorderWidth,
            color = when {
                // The error border takes precedence over every hover and compact state.
                readFailed ->
                    MaterialTheme.colorScheme.error

                compact && hovered && enabled ->
                    MaterialTheme.colorScheme.outline

                compact ->
                    MaterialTheme.colorScheme.outlineVariant.copy(
                        alpha = tokens.state.weakBorderAlpha
                    )

                // In the normal layout, any given path keeps the primary-tinted border even
                // without hover.
                selectedFile != null || hovered ->
                    MaterialTheme.colorScheme.primary.copy(
                        alpha = tokens.state.hoverBorderAlpha
                    )

                else ->
                    MaterialTheme.colorScheme.outlineVariant.copy(
                        alpha = tokens.state.weakBorderAlpha
                    )
            }
        ),
        interactionSource = interactionSource
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(
                    min = if (compact) {
                        // Compact minimum height is the 48dp thumbnail plus the vertical padding
                        // on top and bottom, matching the uniform padding applied below.
                        PresetReferenceImageCompactThumbnailSize +
                            tokens.layout.featureCardVerticalPadding * 2
                    } else {
                        PresetReferenceImageCardMinHeight
                    }
                )
                .padding(
                    if (compact) {
                        tokens.layout.featureCardVerticalPadding
                    } else {
                        tokens.layout.featureCardHorizontalPadding
                    }
                )
                .alpha(
                    if (compact && !enabled) {
                        // Only a disabled compact card dims its own content. The normal layout
                        // leaves dimming to the Surface's enabled state.
                        tokens.state.disabledContentAlpha
                    } else {
                        1f
                    }
                ),
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `selected` reflects whether any path was given, not whether the file is valid.
            PresetReferenceImageThumbnail(
                imageBitmap = imageBitmap,
                selected = selectedFile != null,
                reading = reading,
                failed = readFailed,
                compact = compact
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                horizontalAlignment = Alignment.Start
            ) {
                // Once something is selected, the normal layout puts the label above the file
                // name. When nothing is selected, emptyTitle takes the headline instead.
                if (selectedFile != null && !compact) {
                    Text(
                        text = label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // Wrapped in a lambda so the same headline can be placed inside the tooltip or
                // directly in the column.
                val primaryContent: @Composable () -> Unit = {
                    Text(
                        text = selectedFile?.name ?: emptyTitle,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = if (compact) {
                            MaterialTheme.typography.bodyMedium
                        } else {
                            MaterialTheme.typography.titleSmall
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // In compact mode, this tooltip is the only place emptyDescription appears,
                // because the description below is null there. A blank text skips the tooltip
                // wrapper.
                val primaryTooltip = selectedFile?.name ?: emptyDescription
                if (compact && primaryTooltip.isNotBlank()) {
                    ImageWorkbenchTooltip(
                        text = primaryTooltip,
                        content = primaryContent
                    )
                } else {
                    primaryContent()
                }
                // Priority is failure, then reading, then image metadata, then extension, then the
                // empty hint. For example, a valid "photo.jpeg" with no metadata yet shows "JPEG",
                // and a file with no extension shows "IMAGE".
                val description = when {
                    readFailed ->
                        "图片读取失败，请重新选择"
                    reading ->
                        "正在读取图片…"
                    imageInfo != null ->
                        if (compact) {
                            // Compact shows only the size text. The normal layout appends the file
                            // size after a middle dot.
                            imageInfo.sizeText
                        } else {
                            "${imageInfo.sizeText} · ${imageInfo.fileSizeText}"
                        }
                    validFile != null ->
                        validFile.extension
                            .ifBlank { "image" }
                            .uppercase(Locale.ROOT)
                    compact ->
                        null
                    else ->
                        emptyDescription
                }
                if (description != null) {
                    // A polite live region lets screen readers announce the switch from reading to
                    // loaded or failed without interrupting. The empty hint and the failure
                    // message get two lines, and metadata gets one.
                    Text(
                        modifier = Modifier
                            .semantics {
                                liveRegion = LiveRegionMode.Polite
                            },
                        text = description,
                        color = if (readFailed) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (selectedFile == null || readFailed) 2 else 1
                    )
                }
            }
            // The clear button appears for any non-blank value, including a failed path, so an
            // unreadable path can still be removed.
            if (selectedFile != null) {
                IconButton(
                    onClick = {
                        if (currentEnabled) {
                            // The empty string comes back as `value` and is mapped to no selection
                            // by the trim check at the top.
                            currentOnValueChange("")
                        }
                    },
                    modifier = Modifier.size(
                        if (compact) {
                            tokens.layout.resourceManagerNavigationIconContainerSize
                        } else {
                            PresetReferenceImageClearButtonSize
                        }
                    ),
                    enabled = enabled
                ) {
                    // The description prefixes the card's label with the remove word, so each
                    // card's button is distinguishable to screen readers.
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "移除$label",
                        modifier = Modifier.size(
                            if (compact) {
                                tokens.layout.resourceManagerNavigationIconSize
                            } else {
                                tokens.layout.featureCardIconSize
                            }
                        ),
                        tint = if (compact) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            LocalContentColor.current
                        }
                    )
                }
            } else if (!compact) {
                // The icon is decorative with no description, since the merged card semantics
                // already carry the text.
                Icon(
                    imageVector = Icons.Outlined.PhotoLibrary,
                    contentDescription = null,
                    modifier = Modifier.size(tokens.layout.navigationIconSize),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * Fills a fixed-size square with the bitmap when it can be shown; otherwise it shows a spinner
 * while reading, or a broken or plain image icon.
 */
@Composable
private fun PresetReferenceImageThumbnail(
    imageBitmap: ImageBitmap?,
    selected: Boolean,
    reading: Boolean,
    failed: Boolean,
    compact: Boolean
) {
    val tokens = txgjPcTokens()
    Surface(
        modifier = Modifier.size(
            if (compact) {
                PresetReferenceImageCompactThumbnailSize
            } else {
                PresetReferenceImageThumbnailSize
            }
        ),
        shape = if (compact) MaterialTheme.shapes.small else MaterialTheme.shapes.medium,
        color = when {
            // A selection gets the plain surface whatever its load state. Otherwise compact uses a
            // low container, and normal uses the primary container at 0.72 alpha.
            selected ->
                MaterialTheme.colorScheme.surface
            compact ->
                MaterialTheme.colorScheme.surfaceContainerLow
            else ->
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f)
        },
        contentColor = if (selected) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onPrimaryContainer
        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(
            width = tokens.layout.editorCropperBorderWidth,
            color = MaterialTheme.colorScheme.outlineVariant.copy(
                alpha = tokens.state.weakBorderAlpha
            )
        )
    ) {
        // Even when a bitmap is available, the failure or reading state takes over the square.
        if (imageBitmap != null && !failed && !reading) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (compact) {
                    // Compact fits the whole image inside 48dp, while the normal layout crops to
                    // fill the 72dp square.
                    ContentScale.Fit
                } else {
                    ContentScale.Crop
                }
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The spinner is sized like the icons it replaces, with the compact or normal
                // token.
                if (reading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(
                            if (compact) {
                                tokens.layout.resourceManagerNavigationIconSize
                            } else {
                                tokens.layout.featureCardIconSize
                            }
                        ),
                        strokeWidth = 2.dp
                    )
                } else {
                    // Failure shows a broken-image icon. Any other non-loaded state shows the
                    // generic image icon.
                    val icon = if (failed) {
                        Icons.Outlined.BrokenImage
                    } else {
                        Icons.Outlined.Image
                    }
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(
                            if (compact) {
                                tokens.layout.navigationIconSize
                            } else {
                                tokens.layout.featureCardIconSize
                            }
                        ),
                        tint = when {
                            // The error tint wins. Selected or compact thumbnails use
                            // onSurfaceVariant, and only the empty normal thumbnail matches
                            // onPrimaryContainer.
                            failed -> MaterialTheme.colorScheme.error
                            selected || compact -> MaterialTheme.colorScheme.onSurfaceVariant
                            else -> MaterialTheme.colorScheme.onPrimaryContainer
                        }
                    )
                }
            }
        }
    }
}

/**
 * Used as the normal card's minimum row height, larger than the 72dp thumbnail plus padding.
 */
private val PresetReferenceImageCardMinHeight = 104.dp
private val PresetReferenceImageThumbnailSize = 72.dp
/**
 * The compact thumbnail size also sets the compact card's minimum height.
 */
private val PresetReferenceImageCompactThumbnailSize = 48.dp
/**
 * Clear button size in the normal layout. Compact uses a navigation token instead.
 */
private val PresetReferenceImageClearButtonSize = 40.dp
