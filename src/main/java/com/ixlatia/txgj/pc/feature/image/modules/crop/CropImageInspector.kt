/*
 * Renders the crop parameter panel: a scope selector, a three-column grid of aspect-ratio chips
 * ending in a custom-ratio chip, a three-column grid of outline chips, and a dialog for typing a
 * custom width:height ratio. Every control reads its state from the crop session and writes back
 * through selectParameterScope, applyAspect or applyOutline, and aspect and outline changes are
 * then reported to the optional callbacks. The custom ratio text lives in remembered state and is
 * parsed by customCropAspect and positiveCropRatioPart. These return a preset instance when the
 * typed ratio equals a preset value. All controls are disabled while a preview is being prepared
 * or the workbench context is busy or executing.
 */
package com.ixlatia.txgj.pc.feature.image.modules.crop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.CropLandscape
import androidx.compose.material.icons.outlined.CropOriginal
import androidx.compose.material.icons.outlined.CropPortrait
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Hexagon
import androidx.compose.material.icons.outlined.Rectangle
import androidx.compose.material.icons.outlined.RoundedCorner
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.feature.image.workbench.CropAspectOption
import com.ixlatia.txgj.pc.feature.image.workbench.CropOutlineOption
import com.ixlatia.txgj.pc.feature.image.workbench.CropParameterScope
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.components.AppDialog
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Stateless toward the session: nothing is stored here except the dialog's text fields and
 * visibility, so the selection shown always follows cropSession on each recomposition.
 */
@Composable
internal fun ImageWorkbenchCropInspector(
    cropSession: ImageWorkbenchCropSession,
    context: ImageWorkbenchContext,
    onAspectSelected: (CropAspectOption) -> Unit = {},
    onOutlineSelected: (CropOutlineOption) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    val preparingPreview = cropSession.isPreparingPreview
    // One gate shared by the scope buttons, every chip, both text fields and the dialog's confirm
    // button.
    val editable = !preparingPreview && !context.phase.isBusy && !context.isExecuting
    // When no file is selected this key is null, so the remembered values below are kept across
    // any state with no selection.
    val selectedSelectionKey = context.selectedFile?.absolutePath
    // Keying on the session and the selected file path clears half-typed ratio text and closes the
    // dialog when the user switches image or session.
    var customWidth by remember(cropSession, selectedSelectionKey) { mutableStateOf("") }
    var customHeight by remember(cropSession, selectedSelectionKey) { mutableStateOf("") }
    var customDialogVisible by remember(cropSession, selectedSelectionKey) { mutableStateOf(false) }
    // Recomputed on every recomposition from the raw text; it stays null until both parts parse as
    // positive numbers and their ratio fits in a finite, nonzero Float.
    val customAspect = customCropAspect(customWidth, customHeight)
    // A preset also matches by float value, not only by identity, so a session aspect such as
    // FixedRatio(1f, "2:2") still lights the "1:1" chip.
    val presetAspect = CropAspectOptions.firstOrNull { option ->
        val selectedAspect = cropSession.selectedAspect
        option == selectedAspect || (option is CropAspectOption.FixedRatio && selectedAspect is CropAspectOption.FixedRatio && option.value == selectedAspect.value)
    }
    // Non-null only for a fixed ratio that matches no preset; that is the single case where the
    // custom chip shows as selected.
    val activeCustomAspect = (cropSession.selectedAspect as? CropAspectOption.FixedRatio)?.takeIf { presetAspect == null }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)) {
            CropParameterLabel("适用范围")
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // The index and entry count give each segment its position-dependent shape, so the
                // first and last segments get the outer rounded corners.
                CropParameterScope.entries.forEachIndexed { index, scope ->
                    SegmentedButton(
                        selected = cropSession.parameterScope == scope,
                        onClick = { cropSession.selectParameterScope(scope) },
                        shape = SegmentedButtonDefaults.itemShape(index, CropParameterScope.entries.size),
                        modifier = Modifier.height(tokens.layout.controlContainerHeight),
                        enabled = editable && (scope == CropParameterScope.AllImages || context.selectedFile != null),
                        icon = {},
                    ) {
                        Text(
                            text = when (scope) {
                                CropParameterScope.AllImages -> "统一设置"
                                CropParameterScope.CurrentImage -> "单独设置"
                            },
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        ) {
            CropParameterLabel("裁剪比例")
            // Thirteen presets plus the null slot give fourteen items, chunked into four rows of
            // three and a final row of two.
            CropAspectOptionRows.forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEach { option ->
                        if (option == null) {
                            CropOptionChip(
                                text = "自定义",
                                icon = Icons.Outlined.AspectRatio,
                                selected = activeCustomAspect != null,
                                enabled = editable,
                                onClick = {
                                    val existingCustom = activeCustomAspect ?: (cropSession.selectedAspect as? CropAspectOption.FixedRatio)
                                        ?.takeIf { customWidth.isBlank() && customHeight.isBlank() }
                                    if (existingCustom != null) {
                                        val parts = existingCustom.label.split(":")
                                        // The label is reused only if it parses back to the same
                                        // value, which guards against labels that are not plain
                                        // "w:h" numbers.
                                        val isCurrentCustom = parts.size == 2 && customCropAspect(parts[0], parts[1])?.value == existingCustom.value
                                        if (isCurrentCustom) {
                                            customWidth = parts[0].trim()
                                            customHeight = parts[1].trim()
                                        }
                                    }
                                    customDialogVisible = true
                                },
                                modifier = Modifier.weight(1f),
                                tooltip = activeCustomAspect?.let { "自定义比例 ${it.label}" } ?: "输入自定义宽高比",
                            )
                        } else {
                            // Tooltip text; the when has no else branch, so it must cover every
                            // CropAspectOption case for the expression to compile.
                            val descriptionText = when (option) {
                                CropAspectOption.FreeCrop -> "自由裁剪，不限制宽高比"
                                CropAspectOption.OriginalRatio -> "保持原图宽高比"
                                is CropAspectOption.FixedRatio -> "固定为 ${option.label} 比例"
                            }
                            // The session is updated before the caller is notified, so a callback
                            // that reads cropSession already sees the new aspect.
                            val onClick = {
                                cropSession.applyAspect(option)
                                onAspectSelected(option)
                            }
                            CropOptionChip(
                            text = option.aspectPrimaryText(),
                            icon = when (option) {
                                CropAspectOption.FreeCrop -> Icons.Outlined.CropFree
                                CropAspectOption.OriginalRatio -> Icons.Outlined.CropOriginal
                                is CropAspectOption.FixedRatio -> when {
                                    option.value == 1f -> Icons.Outlined.CropSquare
                                    option.value > 1f -> Icons.Outlined.CropLandscape
                                    else -> Icons.Outlined.CropPortrait
                                }
                            },
                            selected = presetAspect == option,
                            enabled = editable,
                            onClick = onClick,
                            modifier = Modifier.weight(1f),
                            tooltip = descriptionText,
                            )
                        }
                    }
                    // Pads a short last row with weighted spacers so its chips keep the same
                    // one-third width as chips in full rows.
                    repeat(3 - rowItems.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        ) {
            CropParameterLabel("裁剪形状")
            // Row count follows the number of outline enum entries, three per row; the icon
            // mapping below names five of them.
            CropOutlineOptionRows.forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEach { option ->
                        val onClick = {
                            cropSession.applyOutline(option)
                            onOutlineSelected(option)
                        }
                        CropOptionChip(
                            text = if (option == CropOutlineOption.Oval) "椭圆" else option.displayName,
                            icon = when (option) {
                                CropOutlineOption.Rect -> Icons.Outlined.Rectangle
                                CropOutlineOption.RoundedRect -> Icons.Outlined.RoundedCorner
                                CropOutlineOption.Oval -> Icons.Outlined.Circle
                                CropOutlineOption.Polygon -> Icons.Outlined.Hexagon
                                CropOutlineOption.Custom -> Icons.Outlined.StarOutline
                            },
                            selected = cropSession.selectedOutline == option,
                            enabled = editable,
                            onClick = onClick,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    repeat(3 - rowItems.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
         // Any outline other than a plain rectangle leaves the area outside the shape transparent,
         // so a note says the output is PNG.
         if (cropSession.selectedOutline != CropOutlineOption.Rect) {
             Text(
                 text = if (cropSession.selectedOutline == CropOutlineOption.Oval) {
                     "1:1 为正圆，其他比例为椭圆。形状外区域透明，输出为 PNG。"
                 } else {
                     "形状外区域透明，输出为 PNG。"
                 },
                 color = MaterialTheme.colorScheme.onSurfaceVariant,
                 style = MaterialTheme.typography.bodySmall,
             )
         }
    }
    // Stays composed while hidden; only the visible flag switches it, and its text state lives in
    // the remembered fields above.
    AppDialog(
        visible = customDialogVisible,
        title = "自定义裁剪比例",
        message = "输入宽高比，例如 1.85:1。",
        confirmText = "应用",
        confirmEnabled = editable && customAspect != null,
        onConfirm = {
            if (editable && customAspect != null) {
                cropSession.applyAspect(customAspect)
                onAspectSelected(customAspect)
                // The dialog closes only after a successful apply; the typed text stays, so
                // reopening shows it again.
                customDialogVisible = false
            }
        },
        onDismiss = { customDialogVisible = false },
    ) {
        val widthPart = customWidth.trim()
        val heightPart = customHeight.trim()
        // A blank field counts as valid so an empty dialog shows no error text; an error shows
        // only once something non-numeric or nonpositive is typed.
        val widthValid = widthPart.isBlank() || positiveCropRatioPart(widthPart) != null
        val heightValid = heightPart.isBlank() || positiveCropRatioPart(heightPart) != null
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ImageWorkbenchTextField(
                label = "宽比",
                value = customWidth,
                onValueChange = { customWidth = it },
                modifier = Modifier.weight(1f),
                placeholder = "1.85",
                enabled = editable,
                errorText = "请输入正数".takeIf { !widthValid },
            )
            Text(":", color = MaterialTheme.colorScheme.onSurfaceVariant)
            ImageWorkbenchTextField(
                label = "高比",
                value = customHeight,
                onValueChange = { customHeight = it },
                modifier = Modifier.weight(1f),
                placeholder = "1",
                enabled = editable,
                errorText = "请输入正数".takeIf { !heightValid },
            )
        }
        // Both parts are positive yet no aspect resulted, which happens only when the
        // width-to-height quotient overflows to infinity or underflows to zero as a Float. For
        // example, a forty-digit width over a height of 1 becomes infinite.
        if (positiveCropRatioPart(widthPart) != null && positiveCropRatioPart(heightPart) != null && customAspect == null) {
            Text(
                text = "宽高比例过大或过小，请调整数值",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shared heading style for the scope, ratio and shape sections.
 */
@Composable
private fun CropParameterLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * The Box takes the caller's modifier, usually a row weight, and the chip fills it, so every chip
 * in a row gets equal width whatever its label length.
 */
@Composable
private fun CropOptionChip(
    text: String,
    icon: ImageVector,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tooltip: String = text,
) {
    val colorScheme = MaterialTheme.colorScheme
    Box(modifier = modifier) {
        ImageWorkbenchTooltip(text = tooltip) {
            FilterChip(
                selected = selected,
                onClick = onClick,
                label = {
                    Text(
                        text = text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(txgjPcTokens().layout.controlContainerHeight)
                    .semantics {
                        // Exposes each chip as a radio button with its selected state, so inside
                        // the parent selectableGroup the chips read as one single-choice group.
                        role = Role.RadioButton
                        this.selected = selected
                    },
                enabled = enabled,
                leadingIcon = {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(FilterChipDefaults.IconSize),
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = colorScheme.primaryContainer,
                    selectedLabelColor = colorScheme.onPrimaryContainer,
                    selectedLeadingIconColor = colorScheme.onPrimaryContainer,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = enabled,
                    selected = selected,
                    selectedBorderColor = colorScheme.primary,
                ),
            )
        }
    }
}

/**
 * Returns the number only for an unsigned decimal such as "2", "1." or ".5" after trimming; signs,
 * exponents, zero and non-finite results give null. For example, "0" and "-1" both return null.
 */
private fun positiveCropRatioPart(text: String): Double? {
    val value = text.trim()
    if (!CropRatioPartPattern.matches(value)) return null
    // Very long digit strings can parse to infinity, so the finiteness check is still needed after
    // the pattern check.
    return value.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
}

/**
 * Builds a FixedRatio from two text parts, returning the matching preset instance when the Float
 * ratio equals one exactly. For example, "4" and "2" give 2.0 and return the "2:1" preset, while
 * "1.85" and "1" get the new label "1.85:1".
 */
private fun customCropAspect(width: String, height: String): CropAspectOption.FixedRatio? {
    val widthValue = positiveCropRatioPart(width) ?: return null
    val heightValue = positiveCropRatioPart(height) ?: return null
    // The division happens in Double and the conversion to Float is where overflow to infinity or
    // underflow to zero can occur, hence the check that follows.
    val ratio = (widthValue / heightValue).toFloat()
    if (!ratio.isFinite() || ratio <= 0f) return null
    return CropAspectOptions
        .filterIsInstance<CropAspectOption.FixedRatio>()
        .firstOrNull { it.value == ratio }
        ?: CropAspectOption.FixedRatio(ratio, "${width.trim()}:${height.trim()}")
}

/**
 * Short chip label for an aspect; fixed ratios show their stored label unchanged.
 */
fun CropAspectOption.aspectPrimaryText(): String = when (this) {
    CropAspectOption.FreeCrop -> "自由"
    CropAspectOption.OriginalRatio -> "原图"
    is CropAspectOption.FixedRatio -> label
}

/**
 * The order here sets the grid order, and the list also serves preset matching in the inspector
 * and in customCropAspect.
 */
private val CropAspectOptions = listOf(
    CropAspectOption.FreeCrop,
    CropAspectOption.OriginalRatio,
    CropAspectOption.FixedRatio(1f, "1:1"),
    CropAspectOption.FixedRatio(16f / 9f, "16:9"),
    CropAspectOption.FixedRatio(4f / 3f, "4:3"),
    CropAspectOption.FixedRatio(9f / 16f, "9:16"),
    CropAspectOption.FixedRatio(3f / 4f, "3:4"),
    CropAspectOption.FixedRatio(3f / 2f, "3:2"),
    CropAspectOption.FixedRatio(2f / 3f, "2:3"),
    CropAspectOption.FixedRatio(4f / 5f, "4:5"),
    CropAspectOption.FixedRatio(5f / 4f, "5:4"),
    CropAspectOption.FixedRatio(2f, "2:1"),
    CropAspectOption.FixedRatio(1f / 2f, "1:2"),
)

// A trailing null slot holds the custom-ratio chip.
private val CropAspectOptionRows = (CropAspectOptions + listOf<CropAspectOption?>(null)).chunked(3)

/**
 * Outline chips are laid out three per row in enum declaration order.
 */
private val CropOutlineOptionRows = CropOutlineOption.entries.chunked(3)

/**
 * Matched with matches(), so the whole trimmed string must be digits with an optional decimal
 * part, or a dot followed by digits; whitespace inside, signs and exponents never match.
 */
private val CropRatioPartPattern = Regex("""(?:[0-9]+(?:\.[0-9]*)?|\.[0-9]+)""")
