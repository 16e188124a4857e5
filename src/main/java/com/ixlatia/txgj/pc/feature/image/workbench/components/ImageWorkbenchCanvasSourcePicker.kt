/*
 * Draws what the image workbench canvas shows when it has no image: a source picker, a loading
 * state and a placeholder message. The picker uses `sourcePolicy.acceptedKinds` to decide which
 * entry cards are enabled or shown, takes its texts from `presentation`, and sends clicks to the
 * `actions` callbacks. Each card is drawn by a private helper that wraps `FeatureActionCard` at a
 * fixed size. All three composables read spacing and sizes from `txgjPcTokens()` and hold no state
 * of their own.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourceKind
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePickerPresentation
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy
import com.ixlatia.txgj.pc.ui.components.FeatureActionCard
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
internal fun ImageWorkbenchCanvasSourcePicker(
    sourcePolicy: ImageWorkbenchSourcePolicy,
    presentation: ImageWorkbenchSourcePickerPresentation,
    actions: ImageWorkbenchActions
) {
    val tokens = txgjPcTokens()

    // The file entry is enabled when any of Images, Pdf or Video is accepted. With acceptedKinds =
    // {Folder}, the file card stays visible but disabled, and the folder card appears. With an
    // empty set, the file card is disabled and the folder card is hidden.
    val fileSelectionEnabled = sourcePolicy.acceptedKinds.any {
        it == ImageWorkbenchSourceKind.Images || it == ImageWorkbenchSourceKind.Pdf || it == ImageWorkbenchSourceKind.Video
    }
    val folderSelectionEnabled = sourcePolicy.acceptedKinds.contains(ImageWorkbenchSourceKind.Folder)

    Column(
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.dialogEntryGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The file card is always shown, even when disabled. Its icon is Description whenever
            // Pdf is accepted, even if Images is too; in every other case, including Video only,
            // it is PhotoLibrary.
            ImageWorkbenchCanvasSourceEntry(
                title = presentation.fileTitle,
                description = presentation.fileDescription,
                enabled = fileSelectionEnabled,
                icon = if (sourcePolicy.acceptedKinds.contains(ImageWorkbenchSourceKind.Pdf)) Icons.Outlined.Description else Icons.Outlined.PhotoLibrary,
                onClick = actions.onSelectImages
            )

            // Unlike the file card, the folder card is left out entirely rather than disabled, so
            // the row holds one or two cards. It passes `enabled = true` because it only exists
            // when Folder is accepted, and its title is a fixed string rather than coming from
            // `presentation`.
            if (folderSelectionEnabled) {
                ImageWorkbenchCanvasSourceEntry(
                    title = "选择文件夹",
                    description = presentation.folderDescription,
                    enabled = true,
                    icon = Icons.Outlined.FolderOpen,
                    onClick = actions.onSelectFolder
                )
            }
        }

        // The notice line is added only when `availabilityNotice` is non-null.
        presentation.availabilityNotice?.let { notice ->
            Text(
                text = notice,
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Draws one entry card at the fixed token width and height, so both cards match whatever their
 * text. Its icon is dimmed to `disabledContentAlpha` when `enabled` is false and has no content
 * description of its own.
 */
@Composable
private fun ImageWorkbenchCanvasSourceEntry(
    title: String,
    description: String,
    enabled: Boolean,
    icon: ImageVector,
    onClick: () -> Unit
) {
    val tokens = txgjPcTokens()
    FeatureActionCard(
        title = title,
        description = description,
        enabled = enabled,
        modifier = Modifier
            .width(tokens.layout.dialogEntryWidth)
            .height(tokens.layout.dialogEntryHeight),
        icon = { iconModifier ->
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = iconModifier.size(tokens.layout.dialogEntryIconSize),
                tint = MaterialTheme.colorScheme.primary.copy(
                    alpha = if (enabled) 1f else tokens.state.disabledContentAlpha
                )
            )
        },
        onClick = onClick
    )
}

/**
 * Stacks a spinner above a fixed label and takes no parameters, so it looks the same wherever it
 * is used.
 */
@Composable
fun ImageWorkbenchCanvasLoading() {
    val tokens = txgjPcTokens()
    Column(
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Text(
            text = "正在载入图片",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Shows a faded PhotoLibrary icon, at `placeholderAlpha`, above the given message.
 */
@Composable
fun ImageWorkbenchCanvasPlaceholder(text: String) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    Column(
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Outlined.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier.size(tokens.layout.featureCardIconSize),
            tint = colors.onSurfaceVariant.copy(alpha = tokens.state.placeholderAlpha)
        )
        // The message is held to one line and ends in an ellipsis, so long text cannot make the
        // placeholder taller.
        Text(
            text = text,
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
