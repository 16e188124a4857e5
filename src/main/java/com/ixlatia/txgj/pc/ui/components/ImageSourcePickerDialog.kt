/*
 * Builds a modal source chooser. ImageSourcePickerDialog lays out a title, a row of one to three
 * entry cards and an optional notice inside a full-size GlassDialog. Each card is drawn by
 * ImageSourcePickerEntry over FeatureActionCard with fixed token sizes. The files entry always
 * appears; the folder entry depends on canSelectFolders and the disabled entry on
 * unavailableSourceTitle. Selection and dismissal go straight to the caller's callbacks, so the
 * caller keeps control of whether the dialog shows, through visible and onDismiss.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Asks whether a feature starts from files or from a folder. Choosing an entry only calls its
 * callback; the caller closes the picker. The folder entry shows only when canSelectFolders, and a
 * non-null unavailableSourceTitle adds a disabled entry for a source that cannot be used.
 */
@Composable
fun ImageSourcePickerDialog(
    visible: Boolean,
    featureTitle: String,
    fileTitle: String,
    fileDescription: String,
    folderDescription: String,
    availabilityNotice: String?,
    unavailableSourceTitle: String?,
    unavailableSourceDescription: String?,
    canSelectFolders: Boolean,
    onDismiss: () -> Unit,
    onSelectFiles: () -> Unit,
    onSelectFolder: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    // The dialog fills the available area through modifier.fillMaxSize(), and dismiss requests are
    // passed to onDismiss unchanged.
    GlassDialog(
        visible = visible,
        modifier = modifier.fillMaxSize(),
        onDismissRequest = onDismiss,
        panelModifier = { Modifier },
    ) {
        Column(
            modifier = Modifier.padding(tokens.layout.dialogPadding),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.sectionGap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(featureTitle, style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(tokens.layout.dialogEntryGap)) {
                ImageSourcePickerEntry(fileTitle, fileDescription, Icons.Outlined.PhotoLibrary, true, onSelectFiles)
                if (canSelectFolders) {
                    // The folder title is a fixed string rather than a parameter like fileTitle,
                    // so only its description changes from feature to feature.
                    ImageSourcePickerEntry("选择文件夹", folderDescription, Icons.Outlined.FolderOpen, true, onSelectFolder)
                }
                if (unavailableSourceTitle != null) {
                    // This entry's onClick is an empty lambda and enabled is false, so it only
                    // informs. unavailableSourceDescription may be null and is then passed on as a
                    // null description.
                    ImageSourcePickerEntry(unavailableSourceTitle, unavailableSourceDescription, Icons.Outlined.Block, false, {})
                }
            }
            // The notice appears only when availabilityNotice is non-null, below the entries in
            // the tertiary colour.
            availabilityNotice?.let { notice ->
                Text(
                    text = notice,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Draws one entry card at the fixed token width and height. When the entry is disabled, the icon
 * keeps the primary colour but its alpha drops to the theme's disabledContentAlpha; enabled and
 * onClick go to FeatureActionCard as given.
 */
@Composable
private fun ImageSourcePickerEntry(
    title: String,
    description: String?,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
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
                    alpha = if (enabled) 1f else tokens.state.disabledContentAlpha,
                ),
            )
        },
        onClick = onClick,
    )
}
