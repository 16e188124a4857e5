/*
 * Shows a full-screen dialog with a file count above a three-column grid of square thumbnails, one
 * tile per file. Each tile loads its bitmap through rememberFileImageBitmap. A click passes that
 * tile's file to onPreviewFile, and closing the dialog calls onDismiss. A tile whose bitmap is
 * null shows a document icon with the file name instead, and it cannot be clicked.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder
import java.io.File

/**
 * The caller owns the file list and decides what preview and dismissal do; this function keeps no
 * state of its own. An empty list still opens the dialog, with a count of 0 and an empty grid.
 */
@Composable
fun AppImageGalleryOverlay(
    files: List<File>,
    onPreviewFile: (File) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    AppFullScreenDialog(
        title = "图片预览",
        onDismiss = onDismiss,
        modifier = modifier.fillMaxSize(),
        closeIconColor = MaterialTheme.colorScheme.error
    ) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "共 ${files.size} 张",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Fixed(3) keeps three columns at any width, so each tile's square aspect ratio makes
            // row height follow column width. One token sets the row gap, the column gap and the
            // top offset.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize().padding(top = tokens.layout.featureCardVerticalPadding),
                contentPadding = PaddingValues(bottom = tokens.layout.sectionGap),
                verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding)
            ) {
                // Keys are absolute paths, so the list must not hold the same path twice, because
                // lazy grids reject duplicate keys. Stable keys also keep each tile's remembered
                // state with its file when the list changes.
                items(files, key = { it.absolutePath }) { file ->
                    AppImageGalleryTile(file = file, onClick = { onPreviewFile(file) })
                }
            }
        }
    }
}

/**
 * One square thumbnail button for a single file.
 */
@Composable
private fun AppImageGalleryTile(
    file: File,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    // A null result selects the placeholder branch below and disables the tile.
    val bitmap = rememberFileImageBitmap(file, 640)

    // Remembered so the same source survives recomposition. The Surface receives it, which lets
    // collectIsHoveredAsState see pointer hover; without that, hovered would stay false.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val border = if (hovered) {
        BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.64f))
    } else {
        txgjPcWeakBorder()
    }

    // enabled follows whether a bitmap exists, so a file without one shows its name but ignores
    // clicks. The semantics still label the tile as a button named after the file.
    Surface(
        onClick = onClick,
        modifier = modifier.aspectRatio(1f).semantics {
            this.role = Role.Button
            this.contentDescription = "预览 ${file.name}"
        },
        enabled = bitmap != null,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = tokens.state.mutedContainerAlpha),
        border = border,
        interactionSource = interactionSource,
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(tokens.layout.featureCardDescriptionGap),
            contentAlignment = Alignment.Center
        ) {
            // The placeholder keeps the name on one ellipsized line inside the fixed square tile.
            if (bitmap == null) {
                Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.Description, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        text = file.name,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // Fit keeps the whole image visible inside the padded square, leaving empty bands
                // around non-square images rather than cropping them.
                Image(
                    bitmap = bitmap,
                    contentDescription = file.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
