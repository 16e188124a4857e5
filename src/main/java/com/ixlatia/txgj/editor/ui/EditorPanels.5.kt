package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt

// Context menu items for a layer; the entries depend on lock state, sibling order,
// grouping, masks, clipping and merge rules.
@Composable
fun LayerMenuItems(
    snapshot: EditorSnapshot,
    layer: EditorLayer,
    busy: Boolean,
    execute: (EditorCommand) -> Unit,
    onRename: () -> Unit,
    onEditText: ((EditorLayer) -> Unit)?,
    shortcuts: EditorShortcuts
) {
    val locked = editorLayerLocked(snapshot, layer)
    // Siblings keep snapshot order, with a higher index higher in the stack. If the layer is not
    // found, index is -1, which disables every move and merge item below.
    val siblings = snapshot.layers.filter { it.parentId == layer.parentId }
    val index = siblings.indexOfFirst { it.id == layer.id }
    if (locked) {
        val ancestor = editorLockedAncestor(snapshot, layer)
        DropdownMenuItem(text = {
            Text(if (ancestor == null) "图层已锁定" else "位于已锁定分组内", color = EditorMuted, fontSize = 11.sp)
        }, onClick = {}, enabled = false)
        // A layer locked through a group cannot be unlocked here, so the menu offers to select
        // that group instead.
        if (ancestor != null) {
            DropdownMenuItem(text = { Text("定位到锁定分组") }, onClick = { execute(EditorCommands.selectLayer(ancestor.id)) }, enabled = allowed(busy, snapshot, locked, "select_layer", false))
        } else {
            DropdownMenuItem(text = { Text("解锁") }, onClick = { execute(editorCommand("set_locked", "layerId" to layer.id, "locked" to false)) }, enabled = allowed(busy, snapshot, locked, "set_locked", false))
        }
        HorizontalDivider()
    }
    // Text editing appears only for text-bearing layers, and only when the caller supplies an
    // editor.
    if (layer.text != null && onEditText != null) {
        DropdownMenuItem(text = { Text("编辑文字") }, onClick = { onEditText(layer) }, enabled = allowed(busy, snapshot, locked, "set_text"))
    }
    DropdownMenuItem(text = { Text("重命名") }, onClick = onRename, enabled = allowed(busy, snapshot, locked, "rename_layer"), trailingIcon = { Text(shortcuts.rename, color = EditorMuted, fontSize = 11.sp) })
    DropdownMenuItem(text = { Text("复制") }, onClick = { execute(EditorCommands.duplicateLayer(layer.id)) }, enabled = allowed(busy, snapshot, locked, "duplicate_layer", false), trailingIcon = { Text(shortcuts.duplicate, color = EditorMuted, fontSize = 11.sp) })
    if (snapshot.supports("reorder_layer")) {
        // Moving up or to the top is disabled at lastIndex, which is already the top. The index >=
        // 0 guard covers a layer missing from its siblings.
        DropdownMenuItem(text = { Text("上移") }, onClick = { execute(EditorCommands.reorderLayer(layer.id, index + 1)) }, enabled = allowed(busy, snapshot, locked, "reorder_layer") && index >= 0 && index < siblings.lastIndex)
        DropdownMenuItem(text = { Text("下移") }, onClick = { execute(EditorCommands.reorderLayer(layer.id, index - 1)) }, enabled = allowed(busy, snapshot, locked, "reorder_layer") && index > 0)
        DropdownMenuItem(text = { Text("置顶") }, onClick = { execute(EditorCommands.reorderLayer(layer.id, siblings.lastIndex)) }, enabled = allowed(busy, snapshot, locked, "reorder_layer") && index >= 0 && index < siblings.lastIndex)
        DropdownMenuItem(text = { Text("置底") }, onClick = { execute(EditorCommands.reorderLayer(layer.id, 0)) }, enabled = allowed(busy, snapshot, locked, "reorder_layer") && index > 0)
    }
    if (snapshot.supports("move_to_group")) {
        // The layer itself, its current parent, and groups matched by isDescendant are never
        // offered. Locked groups are still listed but disabled, so the user sees why the move is
        // unavailable.
        for (group in snapshot.layers.filter { it.type == "group" && it.id != layer.id && it.id != layer.parentId && !isDescendant(layer, snapshot, it) }) {
            val targetLocked = editorLayerLocked(snapshot, group)
            DropdownMenuItem(text = {
                Text(if (targetLocked) "移入「${group.name}」(已锁定)" else "移入「${group.name}」")
            }, onClick = { execute(editorCommand("move_to_group", "layerId" to layer.id, "parentId" to group.id)) }, enabled = allowed(busy, snapshot, locked, "move_to_group") && !targetLocked)
        }
        // parentId null means root, so this option appears only for nested layers.
        if (layer.parentId != null) {
            DropdownMenuItem(text = { Text("移出到根目录") }, onClick = { execute(editorCommand("move_to_group", "layerId" to layer.id, "parentId" to null)) }, enabled = allowed(busy, snapshot, locked, "move_to_group"))
        }
    }
    if (layer.type == "group") {
        DropdownMenuItem(text = { Text("解散分组") }, onClick = { execute(editorCommand("ungroup_layer", "layerId" to layer.id)) }, enabled = allowed(busy, snapshot, locked, "ungroup_layer"))
    }

    // 蒙版
    HorizontalDivider()
    if (!layer.mask) {
        DropdownMenuItem(text = { Text("添加蒙版") }, onClick = { execute(EditorCommands.addMask(layer.id)) }, enabled = allowed(busy, snapshot, locked, "add_mask"))
    } else {
        DropdownMenuItem(text = { Text(if (layer.maskEnabled) "禁用蒙版" else "启用蒙版") }, onClick = { execute(editorCommand("set_mask_enabled", "layerId" to layer.id, "enabled" to !layer.maskEnabled)) }, enabled = allowed(busy, snapshot, locked, "set_mask_enabled"))
        DropdownMenuItem(text = { Text("反转蒙版") }, onClick = { execute(EditorCommands.invertMask(layer.id)) }, enabled = allowed(busy, snapshot, locked, "invert_mask"))
        DropdownMenuItem(text = { Text("删除蒙版") }, onClick = { execute(EditorCommands.removeMask(layer.id)) }, enabled = allowed(busy, snapshot, locked, "remove_mask"))
    }

    // 剪贴蒙版：仅当其下最近的非剪贴图层属于可剪贴类型时可建立。
    val clippingBase = siblings.take(index.coerceAtLeast(0)).lastOrNull { !it.clipping }
    // take(-1 coerced to 0) yields no base, and so does a bottom layer. A null base type is not in
    // the set, so creating a clip is disabled there. Removing an existing clip is always offered.
    if (layer.type != "group") {
        DropdownMenuItem(text = {
            Text(if (layer.clipping) "移除剪贴蒙版" else "建立剪贴蒙版")
        }, onClick = { execute(editorCommand("set_clipping", "layerId" to layer.id, "clipping" to !layer.clipping)) }, enabled = allowed(busy, snapshot, locked, "set_clipping") && (layer.clipping || clippingBase?.type in setOf("pixel", "text", "vector", "smartObject", "group")))
    }

    if (layer.type in listOf("text", "vector", "smartObject")) {
        DropdownMenuItem(text = { Text("栅格化") }, onClick = { execute(editorCommand("rasterize_layer", "layerId" to layer.id)) }, enabled = allowed(busy, snapshot, locked, "rasterize_layer"))
    }
    if (layer.type == "pixel") {
        DropdownMenuItem(text = { Text("智能对象") }, onClick = { execute(editorCommand("convert_smart_object", "layerId" to layer.id)) }, enabled = allowed(busy, snapshot, locked, "convert_smart_object"))
        // getOrNull returns null for index 0 or -1, so a bottom layer never merges.
        val lower = siblings.getOrNull(index - 1)
        // Merging requires that neither layer is clipped, both use normal blending, and the lower
        // layer is unlocked and not a group or adjustment layer.
        val canMerge = lower != null && !editorLayerLocked(snapshot, lower) && lower.type !in setOf("group", "adjustment") && !layer.clipping && !lower.clipping && layer.blendMode == "normal" && lower.blendMode == "normal"
        DropdownMenuItem(text = { Text("向下合并") }, onClick = { execute(editorCommand("merge_down", "layerId" to layer.id)) }, enabled = allowed(busy, snapshot, locked, "merge_down") && canMerge)
    }
    HorizontalDivider()
    DropdownMenuItem(text = { Text("删除", color = EditorDanger) }, onClick = { execute(EditorCommands.deleteLayer(layer.id)) }, enabled = allowed(busy, snapshot, locked, "delete_layer"))
}
@Composable
private fun PanelCard(title: String, modifier: Modifier = Modifier, maxHeight: Dp? = null, actions: @Composable RowScope.() -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    // The height cap applies only when maxHeight is given. Otherwise the card sizes to its
    // content.
    Card(modifier.then(if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier), colors = CardDefaults.cardColors(containerColor = EditorPanel), border = BorderStroke(1.dp, EditorBorder), shape = RoundedCornerShape(8.dp)) {
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = EditorText, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                actions()
            }
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}
@Composable
private fun LabeledNumberField(
    label: String,
    value: Double,
    onChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    irregular: Boolean = false,
    step: Double = 1.0,
    onCommit: ((Double) -> Unit)? = null,
) {
    // The draft text is re-created whenever the incoming value changes, so an outside update
    // replaces whatever the user was typing. For irregular fields a negative value is shown as an
    // empty box.
    var text by remember(value) { mutableStateOf(if (irregular && value < 0) "" else formatNumericValue(value)) }
    // Parsable text is an error only when it is outside the label's domain. Unparsable text is
    // always an error, except that irregular fields accept an empty box.
    val isError = text.toDoubleOrNull()?.let { !editorNumberInDomain(it, label, irregular) } ?: if (irregular) text.isNotEmpty() else true
    val handleCommit = {
        val next = text.toDoubleOrNull()
        if (next == null || !editorNumberInDomain(next, label, irregular)) {
            // Invalid or out-of-domain text on commit reverts to the last accepted value, not to
            // the rejected draft.
            text = formatNumericValue(value, refreshing = true)
        } else {
            text = formatNumericValue(next, refreshing = true)
            onCommit?.invoke(next)
        }
    }
    Column(modifier) {
        Text(label, color = EditorSubtle, fontSize = 9.sp, modifier = Modifier.padding(bottom = 2.dp))
        OutlinedTextField(
            value = text,
            onValueChange = {
                text = it
                it.toDoubleOrNull()?.let { n -> if (editorNumberInDomain(n, label, irregular)) onChange(n) }
            },
            enabled = enabled,
            isError = isError,
            singleLine = true,
            textStyle = androidx.compose.ui.text.TextStyle(color = EditorText, fontSize = 11.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            keyboardActions = KeyboardActions(onDone = { handleCommit() }),
            modifier = Modifier.fillMaxWidth().height(50.dp).onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                // Enter commits and then falls through to the delta mapping below. Its else branch
                // returns false, so Enter is not consumed and still reaches the text field.
                when (event.key) {
                    Key.Enter -> { handleCommit(); false }
                }
                val delta = when (event.key) {
                    Key.DirectionUp -> step
                    Key.DirectionDown -> -step
                    Key.PageUp -> step * 10
                    Key.PageDown -> -step * 10
                    else -> return@onPreviewKeyEvent false
                }
                // If the draft is not a number, arrow and page keys are swallowed without changing
                // anything.
                val current = text.toDoubleOrNull() ?: return@onPreviewKeyEvent true
                // Irregular fields never step below zero. For example, with step 1, PageDown from
                // 3 gives max(0, -7) = 0.
                val next = (current + delta).let { if (irregular) maxOf(0.0, it) else it }
                text = formatNumericValue(next, refreshing = true)
                // A keyboard step is both a live change and a commit. Typing only calls onChange.
                onChange(next)
                onCommit?.invoke(next)
                true
            }.semantics {
                stateDescription = "键盘增减精度: ${formatNumericValue(step)}"
            },
        )
    }
}
@Composable
private fun FormField(label: String, value: String, imeAction: ImeAction, isError: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text, placeholder: String? = null, multiline: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, modifier = Modifier.fillMaxWidth(), singleLine = !multiline, minLines = if (multiline) 3 else 1, isError = isError, label = { Text(label) }, placeholder = placeholder?.let { { Text(it) } }, keyboardOptions = KeyboardOptions(imeAction = imeAction, keyboardType = keyboardType), textStyle = androidx.compose.ui.text.TextStyle(color = EditorText, fontSize = 14.sp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = EditorText, unfocusedTextColor = EditorText, focusedBorderColor = Color(0xFF60A5FA), unfocusedBorderColor = Color(0xFF334155), focusedLabelColor = Color(0xFF93C5FD), unfocusedLabelColor = EditorMuted))
}
@Composable
private fun FontSizeStepper(fontSize: Double, enabled: Boolean, onIncrease: () -> Unit, onDecrease: () -> Unit) {
    Column {
        Text("字号", color = EditorMuted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
        Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFF172033)) {
            Row(Modifier.height(72.dp), verticalAlignment = Alignment.CenterVertically) {
                // Decrease stays enabled above 1, so a size such as 1.5 can still be stepped down.
                TextButton(onClick = onDecrease, enabled = enabled && fontSize > 1) { Text("A-", fontSize = 16.sp) }
                Text("${formatLayerNumber(fontSize)} pt", Modifier.width(96.dp), color = EditorText, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = onIncrease, enabled = enabled) { Text("A+", fontSize = 18.sp) }
            }
        }
    }
}
@Composable
private fun FontStyleToggle(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(38.dp), shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.textButtonColors(containerColor = if (selected) Color(0xFF2563EB) else Color(0xFF172033), contentColor = if (selected) Color.White else EditorSubtle)) { Text(label, fontWeight = FontWeight.Bold, fontSize = 15.sp) }
}
/**
 * Unknown types fall back to the raw string with its first letter uppercased, for example "shape"
 * gives "Shape".
 */
private fun layerTypeLabel(type: String) = when(type) { "pixel" -> "Pixel"; "text" -> "Text"; "vector" -> "Vector Graphics"; "smartObject" -> "Smart Object"; "group" -> "Group"; "adjustment" -> "Adjustment Layer"; else -> type.replaceFirstChar { it.uppercase() } }
/**
 * Alpha is ignored. Each channel in 0..1 is scaled to 0..255, so red 1.0 gives "FF".
 */
private fun Color.hex() = "#%02X%02X%02X".format((red*255).roundToInt(), (green*255).roundToInt(), (blue*255).roundToInt())
/**
 * Whole values print without a decimal point, for example 12.0 gives "12". Others round half-up to
 * one place on the exact binary value, for example 12.25 gives "12.3".
 */
private fun formatLayerNumber(value: Double) = if (value % 1.0 == 0.0) value.toInt().toString() else BigDecimal(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
private val numberRegex = Regex("^-?(?:\\d+(?:\\.\\d*)?|\\.\\d+)$")
private fun editorNumberFieldDraft(previous: String, requested: String): String {
    val value = requested.trim()
    // Partial inputs such as "-" or "." pass so typing can go through them. Anything else that is
    // not a single well-formed number keeps the previous draft. For example, "1." is kept, while
    // "1.2.3" reverts.
    return if (value in setOf("", "-", ".", "-.") || (numberRegex.matches(value) && value.count { it == '.' } <= 1)) value else previous
}
/**
 * Domains are keyed by the visible label strings, so renaming a label silently drops its range
 * check. Non-finite numbers are always rejected, and irregular fields also reject negatives.
 */
private fun editorNumberInDomain(value: Double, label: String, irregular: Boolean = false) = value.isFinite() && (!irregular || value >= 0) && when (label) { "宽", "高" -> value > 0; "不透明度" -> value in 0.0..100.0; "字距", "行距", "弧度", "扭曲" -> value in -100.0..100.0; "字号" -> value > 0; "文字比例", "基线" -> value in 0.0..2000.0; "缩进" -> value >= 0; "基线偏移" -> value in 0.0..10.0; else -> true }
private fun formatNumericValueUnrounded(value: Double) =
    BigDecimal(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().let { if (it == "-0") "0" else it }
/**
 * Without refreshing, 0.1 + 0.2 shows as 0.30000000000000004. With refreshing, it shows as "0.3".
 */
private fun formatNumericValue(value: Double, refreshing: Boolean = false): String =
    // 显式提交或外部状态刷新时按三位小数规范化显示，否则保留完整精度。
    if (refreshing || !value.isFinite()) formatNumericValueUnrounded(value) else value.toString()
