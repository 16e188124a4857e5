/*
 * Renders a single-row bar for editing the position and size of a pending layer edit in whole
 * pixels, and turns the typed values into a transform_layer command. Four PendingEditNumber fields
 * are remembered per pending token and layer id, so a new pending edit or a different target layer
 * starts with fresh state. A LaunchedEffect copies the layer's current bounds into fields that are
 * neither focused nor dirty. Enter in a field or the apply button goes through applyDraft and
 * onApply, and the confirm button goes through confirmDraft and onConfirm; both validate with
 * bounds and do nothing while busy. A confirm action is also handed to the parent through
 * onConfirmActionChanged, and it is set to null on dispose or when the target layer is missing.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot
import kotlin.math.roundToInt

/** Bounds typed into the pending-edit bar, in whole document pixels. */
internal data class PendingEditBounds(val x: Int, val y: Int, val width: Int, val height: Int) {
    /** In the bar's field order: X, Y, W, H. */
    val values: List<Int> get() = listOf(x, y, width, height)
}

@Composable
internal fun EditorPendingEditBar(
    snapshot: EditorSnapshot,
    busy: Boolean,
    onApply: (EditorCommand) -> Unit,
    onConfirm: (EditorCommand) -> Unit,
    onCancel: () -> Unit,
    onConfirmActionChanged: ((() -> Unit)?) -> Unit = {},
) {
    // Returns before any remember call, so no field state exists while there is no pending edit.
    val pending = snapshot.pendingEdit ?: return
    // An explicit layerId must match a layer in the snapshot; otherwise the active layer is used.
    // Either way the result can be null.
    val layer = if (pending.layerId != null) {
        snapshot.layers.firstOrNull { it.id == pending.layerId }
    } else {
        snapshot.activeLayer
    }
    if (layer == null) {
        // Withdraws any confirm action given to the parent earlier, because there is no layer to
        // build a command for.
        SideEffect { onConfirmActionChanged(null) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "变换目标不可用，请取消后重试。",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = onCancel, enabled = !busy) { Text("取消") }
        }
        return
    }

    // Keyed on token and layer id, so typed text is discarded when either changes. X and Y are
    // rounded from the layer's fractional position (for example, 12.6 becomes 13) and are limited
    // to ±60000.
    val x = remember(pending.token, layer.id) { PendingEditNumber(layer.x.roundToInt(), -60000..60000) }
    val y = remember(pending.token, layer.id) { PendingEditNumber(layer.y.roundToInt(), -60000..60000) }
    // Width and height are taken as they are and must fall in 1..30000.
    val width = remember(pending.token, layer.id) { PendingEditNumber(layer.width, 1..30000) }
    val height = remember(pending.token, layer.id) { PendingEditNumber(layer.height, 1..30000) }
    var keepAspect by remember(pending.token, layer.id) { mutableStateOf(true) }
    // Captured once per token and layer. coerceAtLeast(1) keeps a zero height from dividing by
    // zero. For example, a 400×300 layer gives 1.333….
    var aspect by remember(pending.token, layer.id) { mutableStateOf(layer.width.toDouble() / layer.height.coerceAtLeast(1)) }
    // Holds the bounds last sent through applyDraft until the snapshot reflects them.
    var submitted by remember(pending.token, layer.id) { mutableStateOf<PendingEditBounds?>(null) }
    val fields = listOf(x, y, width, height)
    // Rounded the same way as the fields, so it can be compared directly with submitted and with
    // the parsed draft.
    val canonical = PendingEditBounds(layer.x.roundToInt(), layer.y.roundToInt(), layer.width, layer.height)

    // Sync idle fields from the layer; values matching the last submitted bounds are acknowledged.
    LaunchedEffect(
        pending.token,
        layer.id,
        canonical,
        submitted, busy, fields.map { it.focused },
    ) {
        // A snapshot counts as the answer to a submission only when the editor is idle and the
        // layer now equals the submitted bounds. In that case, any field whose value already
        // matches is acknowledged, even if it is focused or dirty. Other fields are overwritten
        // only when idle, so text the user is typing survives. Example: submit W=500; once the
        // layer reads 500 and busy is false, W is acknowledged.
        val authoritativeForSubmitted = !busy && submitted == canonical
        fields.zip(canonical.values).forEach { (field, value) ->
            if (authoritativeForSubmitted && field.parsed == value) {
                field.acknowledge(value)
            } else if (!field.focused && !field.dirty) {
                field.sync(value)
            }
        }
        // submitted is an effect key, so clearing it reruns the effect. Later runs then use the
        // plain idle-sync rule.
        if (authoritativeForSubmitted) submitted = null
    }
    // Prevents the parent from keeping a confirm action bound to the fields of a previous token or
    // layer, or of a bar that has left composition.
    DisposableEffect(pending.token, layer.id) {
        onDispose { onConfirmActionChanged(null) }
    }

    SideEffect {
        // Re-registers after every successful composition, so the parent's action always captures
        // the current busy flag, fields and layer.
        onConfirmActionChanged(EditorPendingEditBarConfirmDraft(busy, x, y, width, height, onConfirm, layer))
    }

    val parsed = bounds(x, y, width, height)
    // Position errors are reported before size errors. The area message appears only when all four
    // fields parse and bounds still rejects them.
    val error = when {
        x.parsed == null || y.parsed == null -> "X / Y：请输入 −60000～60000 的整数。"
        width.parsed == null || height.parsed == null -> "W / H：请输入 1～30000 的整数。"
        parsed == null -> "图层总像素不得超过 6400 万。"
        else -> null
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (pending.kind == "placement") "置入图片" else "变换图层",
            style = MaterialTheme.typography.labelMedium,
        )
        VerticalDivider(modifier = Modifier.height(20.dp))
        // Enter in any field applies the whole draft, not just that field. Escape cancels.
        PendingEditField("X", x, !busy, { applyDraft(busy, x, y, width, height, onApply, { submitted = it }, layer) }, onCancel)
        PendingEditField("Y", y, !busy, { applyDraft(busy, x, y, width, height, onApply, { submitted = it }, layer) }, onCancel)
        PendingEditField(
            "W",
            width,
            !busy,
            { applyDraft(busy, x, y, width, height, onApply, { submitted = it }, layer) },
            onCancel,
            onSizeChanged = { widthValue ->
                if (keepAspect && height.parsed != null && aspect.isFinite() && aspect > 0.0) {
                    // Fires only while the ratio is locked and H currently parses. Example: aspect
                    // 1.333 with W=800 sets H to 600. The Int.MAX_VALUE check keeps roundToInt
                    // from saturating, and the result is at least 1.
                    val nextHeight = widthValue / aspect
                    if (nextHeight.isFinite() && nextHeight < Int.MAX_VALUE.toDouble()) {
                        height.edit(nextHeight.roundToInt().coerceAtLeast(1).toString())
                    }
                }
            },
        )
        EditorIconButton(
            icon = if (keepAspect) Icons.Outlined.Link else Icons.Outlined.LinkOff,
            label = if (keepAspect) "保持宽高比例 · 点击解除" else "自由调整宽高 · 点击保持比例",
            onClick = {
                keepAspect = !keepAspect
                if (keepAspect) {
                    // Re-locking adopts the ratio the user set while unlocked. Unlocking leaves
                    // the old aspect untouched, and the ratio is not updated if either field fails
                    // to parse.
                    val currentWidth = width.parsed
                    val currentHeight = height.parsed
                    if (currentWidth != null && currentHeight != null) {
                        aspect = currentWidth.toDouble() / currentHeight.toDouble()
                    }
                }
            },
            enabled = !busy,
            selected = keepAspect,
            modifier = Modifier.size(28.dp),
        )
        PendingEditField(
            "H",
            height,
            !busy,
            { applyDraft(busy, x, y, width, height, onApply, { submitted = it }, layer) },
            onCancel,
            onSizeChanged = { heightValue ->
                if (keepAspect && width.parsed != null && aspect.isFinite() && aspect > 0.0) {
                    // Mirror of the width handler. Example: aspect 1.333 with H=600 sets W to 800.
                    val nextWidth = heightValue * aspect
                    if (nextWidth.isFinite() && nextWidth < Int.MAX_VALUE.toDouble()) {
                        width.edit(nextWidth.roundToInt().coerceAtLeast(1).toString())
                    }
                }
            },
        )
        // Apply requires valid bounds that differ from the layer's current ones. Confirm, by
        // contrast, accepts valid bounds even when unchanged.
        OutlinedButton(
            onClick = { applyDraft(busy, x, y, width, height, onApply, { submitted = it }, layer) },
            modifier = Modifier.height(28.dp),
            enabled = !busy && parsed != null && parsed != canonical,
            shape = MaterialTheme.shapes.extraSmall,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) { Text("应用") }
        Button(
            onClick = { confirmDraft(busy, x, y, width, height, onConfirm, layer) },
            modifier = Modifier.height(28.dp),
            enabled = !busy && parsed != null,
            shape = MaterialTheme.shapes.extraSmall,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) { Text("确定") }
        TextButton(
            onClick = onCancel,
            modifier = Modifier.height(28.dp),
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp),
        ) { Text("取消") }
        // Shows the validation message when there is one; otherwise shows the usage hint.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            Text(
                text = "拖动调整 · 数值框 Enter 应用",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Each edit goes into the field first. Only a value that parses is then passed to onSizeChanged,
 * which for W and H rewrites the opposite side. Focus is stored in field.focused, which the sync
 * effect reads.
 */
@Composable
private fun PendingEditField(
    label: String,
    field: PendingEditNumber,
    enabled: Boolean,
    onApply: () -> Unit,
    onCancel: () -> Unit,
    onSizeChanged: (Int) -> Unit = {},
) {
    EditorCompactField(
        value = field.text,
        onValueChange = { value ->
            field.edit(value)
            field.parsed?.let(onSizeChanged)
        },
        modifier = Modifier.width(88.dp).onFocusChanged { field.focused = it.isFocused },
        enabled = enabled,
        label = label,
        suffix = "px",
        isError = field.parsed == null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        error = if (field.parsed == null) {
            "$label：请输入 ${field.range.first}～${field.range.last} 的整数。"
        } else {
            null
        },
        onEnter = onApply,
        onEscape = onCancel,
    )
}

/**
 * Returns null if any field does not parse or if the area exceeds 64,000,000. The multiplication
 * is done as Long. Example: 8000×8000 passes, while 8001×8000 fails.
 */
private fun bounds(
    x: PendingEditNumber,
    y: PendingEditNumber,
    width: PendingEditNumber,
    height: PendingEditNumber,
): PendingEditBounds? {
    val px = x.parsed ?: return null
    val py = y.parsed ?: return null
    val w = width.parsed ?: return null
    val h = height.parsed ?: return null
    if (w.toLong() * h > 64_000_000L) return null
    return PendingEditBounds(px, py, w, h)
}

/**
 * Builds a transform_layer command that targets the resolved layer with the four bounds.
 */
private fun command(layer: EditorLayer, value: PendingEditBounds) = editorCommand(
    "transform_layer",
    "layerId" to layer.id,
    "x" to value.x,
    "y" to value.y,
    "width" to value.width,
    "height" to value.height,
)

/**
 * Records the submitted bounds before sending the command, so the sync effect can recognise the
 * resulting snapshot as the answer.
 */
private fun applyDraft(
    busy: Boolean,
    x: PendingEditNumber,
    y: PendingEditNumber,
    width: PendingEditNumber,
    height: PendingEditNumber,
    onApply: (EditorCommand) -> Unit,
    onSubmitted: (PendingEditBounds) -> Unit,
    layer: EditorLayer,
) {
    if (busy) return
    val value = bounds(x, y, width, height) ?: return
    onSubmitted(value)
    onApply(command(layer, value))
}

/**
 * Unlike applyDraft, it does not record submitted bounds; it only validates the draft and passes
 * the command to onConfirm.
 */
internal fun confirmDraft(
    busy: Boolean,
    x: PendingEditNumber,
    y: PendingEditNumber,
    width: PendingEditNumber,
    height: PendingEditNumber,
    onConfirm: (EditorCommand) -> Unit,
    layer: EditorLayer,
) {
    if (busy) return
    val value = bounds(x, y, width, height) ?: return
    onConfirm(command(layer, value))
}
