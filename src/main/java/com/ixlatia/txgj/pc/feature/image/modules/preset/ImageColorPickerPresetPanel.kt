/*
 * Provides a crosshair colour picker that sits over the image workbench viewport, plus a card that
 * lists the picked colour's values with copy buttons. When the selected file's content version
 * changes, the overlay decodes the file into a BufferedImage off the main thread. It seeds a
 * colour from centerPickedColor, then turns each press on image pixels into a new pick, which it
 * stores locally and pushes to the session through updateImageColorPickerResult. The card reads
 * ImageWorkbenchInfoRow entries by label: "HEX" drives the swatch and header, "RGB" and "坐标" get
 * fixed rows, and every other row sits behind an expand toggle. All copy buttons share one
 * clipboard helper that reports the outcome through the app message host.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInfoRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.imageWorkbenchCropperViewportPadding
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.copyTextToSystemClipboard
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.awt.Cursor
import java.awt.image.BufferedImage
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws only a ring marker and owns pixel loading and pointer handling. Hit-testing and the marker
 * position both come from the canvas size after imageWorkbenchCropperViewportPadding together with
 * viewportScale, so these must match how the image itself is laid out underneath.
 */
@Composable
internal fun ImageColorPickerWorkspaceOverlay(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    viewportScale: Float,
    modifier: Modifier,
) {
    // Files whose lowercased extension is not in imageColorPickerSupportedExtensions are treated
    // as no selection. For example, "PHOTO.PNG" is compared as "png", and an unsupported file
    // leaves the overlay inert.
    val selectedFile = context.selectedFile
        ?.takeIf { file -> file.extension.lowercase(Locale.ROOT) in imageColorPickerSupportedExtensions }
    // This version keys all remembered state and the loading effect, so replacing or editing the
    // file resets hover, pick flag, bitmap and colour together. With no supported file the key is
    // null.
    val selectedFileVersion = selectedFile?.contentVersion
    // The crosshair icon is built once per composition and reused on every hover update.
    val pickerCursor = remember {
        PointerIcon(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR))
    }
    // True while the last pointer event mapped onto image pixels. It switches the cursor and hides
    // the ring while the crosshair already marks the spot.
    var pointerOverImage by remember(selectedFileVersion) { mutableStateOf(false) }
    // Stays false until a real press, so the seeded colour fills the values without drawing a ring
    // anywhere.
    var hasPickedPosition by remember(selectedFileVersion) { mutableStateOf(false) }
    var bitmap by remember(selectedFileVersion) { mutableStateOf<BufferedImage?>(null) }
    var pickedColor by remember(selectedFileVersion) { mutableStateOf<ImageColorPickerPickedColor?>(null) }

    // Clearing comes first so a result from the previous file never survives. This holds even when
    // the new file is unsupported or fails to decode.
    LaunchedEffect(selectedFileVersion) {
        state.clearImageColorPickerResult()
        val file = selectedFile ?: return@LaunchedEffect
        // ImageIO.read blocks, so it runs on the IO dispatcher. Exceptions become null, and so
        // does a null return when no reader fits. Either way the bitmap stays null and interaction
        // stays off.
        val loadedBitmap = withContext(Dispatchers.IO) {
            runCatching { ImageIO.read(file) }.getOrNull()
        }
        bitmap = loadedBitmap
        // On a failed load pickedColor stays null and the session is left cleared.
        pickedColor = loadedBitmap?.centerPickedColor()
        pickedColor?.let { state.updateImageColorPickerResult(it) }
    }

    // Input, cursor and semantics are attached only while a bitmap exists and the workbench is not
    // busy. Otherwise a bare Modifier leaves the canvas with no pointer handling at all.
    val interactionModifier = if (bitmap != null && !context.isBusy) {
        Modifier
            .semantics {
                // The local copy lets the delegated state be smart-cast for the description text.
                val currentColor = pickedColor
                contentDescription = if (currentColor == null) {
                    "图片取色区域"
                } else {
                    "图片取色区域，当前颜色 ${currentColor.hexText()}，坐标 x=${currentColor.x}, y=${currentColor.y}"
                }
            }
            .pointerHoverIcon(if (pointerOverImage) pickerCursor else PointerIcon.Default, overrideDescendants = true)
            .pointerInput(bitmap, viewportScale) {
                // Hovering tracks whether the pointer is over the image; a press picks the color under it.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events that arrive while no bitmap is held are skipped, and the loop
                        // keeps waiting.
                        val currentBitmap = bitmap ?: continue
                        when (event.type) {
                            // Leaving the canvas clears the hover flag. Event types not listed,
                            // such as Release or Scroll, do nothing.
                            PointerEventType.Exit -> pointerOverImage = false
                            PointerEventType.Enter,
                            PointerEventType.Move,
                            PointerEventType.Press,
                            -> {
                                // Only the first pointer change is used. An event without changes
                                // is ignored.
                                val position = event.changes.firstOrNull()?.position ?: continue
                                // size is the padded canvas size in pixels. A null result means
                                // the point falls outside the image, which turns the crosshair off
                                // and makes a press there pick nothing.
                                val hoveredColor = pickImageColorAt(
                                    position,
                                    size,
                                    viewportScale,
                                    currentBitmap,
                                )
                                pointerOverImage = hoveredColor != null
                                // Enter and Move only update hover. Only a press on image pixels
                                // commits a colour to local state and the session.
                                if (hoveredColor != null && event.type == PointerEventType.Press) {
                                    pickedColor = hoveredColor
                                    hasPickedPosition = true
                                    state.updateImageColorPickerResult(hoveredColor)
                                }
                            }
                        }
                    }
                }
            }
    } else {
        Modifier
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .padding(imageWorkbenchCropperViewportPadding)
            .then(interactionModifier),
    ) {
        // Nothing is drawn until both a bitmap and a colour exist.
        val currentBitmap = bitmap ?: return@Canvas
        val currentColor = pickedColor ?: return@Canvas
        val center = imageColorPickerIndicatorPosition(
            currentColor,
            size,
            currentBitmap,
            viewportScale,
        )
        // The ring appears only after a real press and only while the pointer is off the image. A
        // 3dp white stroke under a 1dp translucent black stroke keeps it visible on both light and
        // dark pixels.
        if (hasPickedPosition && !pointerOverImage) {
            val pickerRadius = 5.dp.toPx()
            drawCircle(
                color = Color.White,
                radius = pickerRadius,
                center = center,
                style = Stroke(width = 3.dp.toPx()),
            )
            drawCircle(
                color = Color.Black.copy(alpha = 0.8f),
                radius = pickerRadius,
                center = center,
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
}

/**
 * Lays the rows out as a card: swatch and HEX header, then RGB, then an optional expandable block
 * of other formats, then coordinates. copyEnabled gates every copy button.
 */
@Composable
fun ImageColorPickerInfoRows(
    rows: List<ImageWorkbenchInfoRow>,
    copyEnabled: Boolean,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val messageHostState: AppMessageHostState = LocalAppMessageHost.current
    val scope = rememberCoroutineScope()
    var moreFormatsExpanded by remember { mutableStateOf(false) }

    // The clipboard write happens at once. The success or error message is launched in the
    // composable's coroutine scope from its Result.
    fun copyValue(value: String) {
        val result = copyTextToSystemClipboard(value)
        scope.launch {
            messageHostState.showMessage(
                if (result.isSuccess) "已复制" else "复制失败，请重试",
                if (result.isSuccess) AppMessageType.Success else AppMessageType.Error,
            )
        }
    }

    val hexRow = rows.firstOrNull { row -> row.label == "HEX" }
    // Without a HEX row, the placeholder "#RRGGBB" is shown and copied, and it fails hex parsing.
    // Parsing example: "#1A2B3C" becomes "1A2B3C", then 0x1A2B3C, then OR 0xFF000000 gives opaque
    // 0xFF1A2B3C. "#FFF" has length 3 and falls back.
    val hexValue = hexRow?.value ?: "#RRGGBB"
    // Parse "#RRGGBB" into an opaque swatch color, falling back to the surface variant.
    val swatchColor = hexValue
        .removePrefix("#")
        .takeIf { value -> value.length == 6 }
        ?.toLongOrNull(16)
        ?.let { value -> Color(0xFF000000 or value) }
        ?: colors.surfaceVariant

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // A polite live region lets screen readers announce changed values after a new
                // pick without interrupting current speech.
                liveRegion = LiveRegionMode.Polite
            },
        shape = MaterialTheme.shapes.medium,
        color = colors.surfaceVariant.copy(alpha = tokens.state.editorControlIdleContainerAlpha),
        border = BorderStroke(
            tokens.layout.editorCropperBorderWidth,
            colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
        ),
    ) {
        Column(
            modifier = Modifier.padding(tokens.layout.featureCardHorizontalPadding),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .background(color = swatchColor, shape = MaterialTheme.shapes.medium),
                )
                Spacer(Modifier.width(tokens.layout.featureCardTitleGap))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "HEX",
                        style = typography.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                    Text(
                        text = hexValue,
                        style = typography.titleMedium,
                        color = colors.onSurface,
                        maxLines = 1,
                    )
                }
                // Copies exactly the shown text, the placeholder included when no HEX row exists.
                IconButton(
                    onClick = { copyValue(hexValue) },
                    enabled = copyEnabled,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ContentCopy,
                        contentDescription = "复制 HEX",
                        tint = if (copyEnabled) colors.primary else colors.onSurfaceVariant,
                    )
                }
            }
            rows.firstOrNull { it.label == "RGB" }?.let { row ->
                ImageColorPickerValueRow(row, copyEnabled) { value ->
                    copyValue(value)
                }
            }
            // Excludes every row with the three fixed labels, while other rows keep their order,
            // duplicates included. For HEX and RGB only the first matching row is displayed.
            val detailRows = rows.filterNot { row -> row.label == "HEX" || row.label == "RGB" || row.label == "坐标" }
            if (detailRows.isNotEmpty()) {
                // The toggle appears only when detail rows exist. Its expanded state is remembered
                // without a key, so it stays open across picks.
                TextButton(
                    onClick = { moreFormatsExpanded = !moreFormatsExpanded },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = if (moreFormatsExpanded) "收起色彩格式" else "更多色彩格式",
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        imageVector = if (moreFormatsExpanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        contentDescription = null,
                    )
                }
                if (moreFormatsExpanded) {
                    detailRows.forEach { row ->
                        ImageColorPickerValueRow(row, copyEnabled) { value ->
                            copyValue(value)
                        }
                    }
                }
            }
            // Coordinates come last and use the secondary style, muting both text and icon.
            rows.firstOrNull { it.label == "坐标" }?.let { row ->
                ImageColorPickerValueRow(row, copyEnabled, secondary = true) { value ->
                    copyValue(value)
                }
            }
        }
    }
}

/**
 * Gives the label a fixed 48dp column truncated with an ellipsis, so values line up. The value
 * takes the remaining width over at most two lines, and the copy button hands row.value to onCopy.
 */
@Composable
private fun ImageColorPickerValueRow(
    row: ImageWorkbenchInfoRow,
    copyEnabled: Boolean,
    secondary: Boolean = false,
    onCopy: (String) -> Unit,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = row.label,
            style = typography.bodySmall,
            color = colors.onSurfaceVariant,
            modifier = Modifier.width(48.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.width(tokens.layout.featureCardTitleGap))
        Text(
            text = row.value,
            style = if (secondary) typography.bodySmall else typography.labelMedium,
            color = if (secondary) colors.onSurfaceVariant else colors.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(
            onClick = { onCopy(row.value) },
            enabled = copyEnabled,
        ) {
            Icon(
                imageVector = Icons.Outlined.ContentCopy,
                contentDescription = "复制 ${row.label}",
                modifier = Modifier.size(tokens.layout.navigationIconSize),
                tint = when {
                    !copyEnabled -> colors.onSurfaceVariant.copy(alpha = tokens.state.disabledContentAlpha)
                    secondary -> colors.onSurfaceVariant
                    else -> colors.primary
                },
            )
        }
    }
}
