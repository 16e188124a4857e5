/*
 * Draws the translucent controls laid over an image preview: a file info card, a top action pill
 * with an info toggle and a close button, and a zoom dock. All three sit inside
 * PreviewControlSurface, so they share one container colour and one alpha token. The info card
 * uses the medium theme shape, while the two pills keep the default circle shape. None of these
 * composables holds state: the caller passes in the loaded Ready state, the zoom percent and the
 * enable flags, and gets every user action back through callbacks such as onShowInfoChange,
 * onZoomIn and onFitToWindow.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.material.icons.outlined.ZoomOut
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File
import java.util.Locale

import kotlin.io.extension
import kotlin.math.roundToInt

/**
 * The card width is fixed, so a long file name cannot widen it. Long values wrap instead, and
 * PreviewInfoRow cuts them off after two lines.
 */
private val PreviewInfoPanelWidth = 272.dp

/**
 * Shows details for the previewed file. For a cropped preview, the name row shows a fixed
 * placeholder and only the size in pixels is kept. That size comes from the decoded bitmap, so it
 * matches the crop. Format, byte size and DPI are hidden because they come from the source file or
 * from state.dpiText.
 */
@Composable
internal fun PreviewInfoPanel(
    file: File,
    state: ImageWorkbenchPreviewLoadState.Ready,
    modifier: Modifier,
    isCroppedPreview: Boolean = false,
) {
    val bitmap = state.bitmap
    PreviewControlSurface(
        modifier = modifier.width(PreviewInfoPanelWidth),
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PreviewInfoRow(label = "文件", value = if (isCroppedPreview) "裁剪预览" else file.name)
            // Dimensions come from the bitmap in memory, not from the file header. For example, a
            // 1920 by 1080 image reads "1920 x 1080".
            PreviewInfoRow(label = "尺寸", value = "${bitmap.width} x ${bitmap.height}")
            if (!isCroppedPreview) {
                // A name without a dot has an empty extension, so ifBlank shows the placeholder
                // instead. Locale.ROOT makes "jpg" become "JPG" whatever the default locale is; a
                // Turkish default locale would otherwise change the letter i.
                PreviewInfoRow(label = "格式", value = file.extension.ifBlank { "未知" }.uppercase(Locale.ROOT))
                // File.length() returns 0 for a file that no longer exists, so a deleted file
                // shows a zero size here rather than failing.
                PreviewInfoRow(label = "大小", value = file.length().formatReadableFileSize())
                PreviewInfoRow(label = "DPI", value = state.dpiText)
            }
        }
    }
}

/**
 * The caller owns showInfo and receives each toggle through onShowInfoChange. When infoAvailable
 * is false the toggle is disabled but still shows the current checked state.
 */
@Composable
internal fun PreviewTopActions(
    infoAvailable: Boolean,
    showInfo: Boolean,
    onShowInfoChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    PreviewControlSurface(modifier = modifier.height(40.dp)) {
        // Material's default 48dp minimum touch target would make the 36dp buttons larger than
        // this 40dp pill. Lowering it to 36dp lets them fit inside the surface.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 36.dp) {
            Row(
                modifier = Modifier.padding(horizontal = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label changes with the toggle state. It serves as both the tooltip text and
                // the icon's content description.
                val infoLabel = if (showInfo) "隐藏图片信息" else "图片信息"
                ImageWorkbenchTooltip(text = infoLabel) {
                    IconToggleButton(
                        checked = showInfo,
                        onCheckedChange = onShowInfoChange,
                        modifier = Modifier.size(36.dp),
                        enabled = infoAvailable,
                        colors = IconButtonDefaults.iconToggleButtonColors(
                            contentColor = colors.onSurfaceVariant,
                            checkedContainerColor = colors.surfaceContainerHighest,
                            checkedContentColor = colors.onSurface,
                        ),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Info,
                            contentDescription = infoLabel,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
                ImageWorkbenchTooltip(text = "关闭预览（Esc）") {
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(36.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the current zoom between the zoom out and zoom in buttons, followed by the fit and 1:1
 * presets. The caller computes canZoomOut and canZoomIn, so the dock can disable a button at a
 * zoom limit without knowing the limits.
 */
@Composable
internal fun PreviewZoomDock(
    scalePercent: Float,
    canZoomOut: Boolean,
    canZoomIn: Boolean,
    onFitToWindow: () -> Unit,
    onOriginalSize: () -> Unit,
    onZoomOut: () -> Unit,
    onZoomIn: () -> Unit,
    modifier: Modifier,
) {
    PreviewControlSurface(modifier = modifier.height(40.dp)) {
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 36.dp) {
            Row(
                modifier = Modifier.padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ImageWorkbenchTooltip(text = "缩小预览") {
                    IconButton(
                        onClick = onZoomOut,
                        modifier = Modifier.size(36.dp),
                        enabled = canZoomOut,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.ZoomOut,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
                ImageWorkbenchTooltip(text = "实际像素比例；滚轮缩放，放大后拖动查看") {
                    // Below 10 percent one decimal is kept, so 4.37 reads "4.4%" and 150.4 reads
                    // "150%". A value just under the threshold can still round up in this branch:
                    // 9.96 reads "10.0%".
                    val scaleText = if (scalePercent < 10f) {
                        // Locale.ROOT keeps the decimal separator a dot whatever the system locale
                        // is.
                        String.format(Locale.ROOT, "%.1f%%", scalePercent)
                    } else {
                        "${scalePercent.roundToInt()}%"
                    }
                    // The fixed 44dp width keeps the buttons from shifting as the text changes
                    // length, for example between "5.0%" and "100%".
                    Text(
                        text = scaleText,
                        modifier = Modifier.width(44.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                ImageWorkbenchTooltip(text = "放大预览") {
                    IconButton(
                        onClick = onZoomIn,
                        modifier = Modifier.size(36.dp),
                        enabled = canZoomIn,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.ZoomIn,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
                ImageWorkbenchTooltip(text = "完整显示图片，适应当前窗口") {
                    TextButton(
                        onClick = onFitToWindow,
                        modifier = Modifier.height(36.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Text(text = "适应窗口")
                    }
                }
                ImageWorkbenchTooltip(text = "按原始像素 1:1 显示") {
                    TextButton(
                        onClick = onOriginalSize,
                        modifier = Modifier.height(36.dp),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Text(text = "1:1")
                    }
                }
            }
        }
    }
}

/**
 * Shared container for every control in this file. The colour is surfaceContainerHigh with its
 * alpha taken from a theme token, so the image can show through. onSurfaceVariant is the default
 * content colour for icons placed inside.
 */
@Composable
private fun PreviewControlSurface(
    modifier: Modifier,
    shape: Shape = CircleShape,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh
            .copy(alpha = txgjPcTokens().state.imagePreviewControlContainerAlpha),
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        content = content,
    )
}

/**
 * One label and value pair in the info card. Labels sit in a fixed 36dp column, so every value
 * starts at the same x position.
 */
@Composable
private fun PreviewInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(36.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.86f),
            textAlign = TextAlign.Start,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
        // The weight gives the value all the width left in the card: 272 minus 32 of card padding,
        // minus the 36dp label, minus the 8dp start padding, leaves 196dp. Values are
        // right-aligned and cut off with an ellipsis after two lines.
        Text(
            text = value,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
