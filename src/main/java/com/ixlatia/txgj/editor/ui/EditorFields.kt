/*
 * Compact Compose input controls for editor panels: a numeric box, two text boxes, a drop-down and
 * a slider. All three boxes are drawn inside CompactFrame's bordered row. The numeric box keeps
 * its own text draft apart from the caller's value: typing marks the draft dirty, and Enter, focus
 * loss, arrow steps or (with commitOnEdit) each valid keystroke hand a parsed, range-checked Float
 * back through onValueChange. Changes to the value from outside overwrite the draft only while it
 * is not dirty. The text boxes leave their text to the caller and route Enter, Esc and the arrow
 * keys through compactKeys.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode

/** Fixed palette of the dark panel style some editor pieces draw with. */
internal val EditorText = Color(0xFFE2E8F0)
internal val EditorMuted = Color(0xFF94A3B8)
internal val EditorSubtle = Color(0xFF64748B)
internal val EditorDanger = Color(0xFFF87171)
internal val EditorPanel = Color(0xFF0F172A)
internal val EditorBorder = Color(0xFF334155)

/**
 * Rounds half-up through a BigDecimal of the exact double, drops trailing zeros and prints without
 * an exponent. For example, 0.1f with decimals 2 is 0.100000001… → 0.10 → "0.1", and 100f with
 * decimals 0 strips to 1E+2 but still prints as "100".
 */
private fun formatNumericDraft(value: Float, decimals: Int): String =
    BigDecimal(value.toDouble()).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        .let { if (it == "-0") "0" else it }

/**
 * Null means invalid: blank text, text toFloatOrNull rejects, NaN or infinite results, and numbers
 * outside range (the bounds count as valid). Surrounding spaces are ignored, so " 12 " reads as
 * 12.
 */
private fun parseNumericDraft(text: String, range: ClosedFloatingPointRange<Float>): Float? =
    text.trim().toFloatOrNull()?.takeIf { it.isFinite() && it in range }

/** Esc: the draft goes back to the current value and the field counts as valid again. */
internal fun restoreNumericDraft(
    tooltipState: TooltipState,
    value: Float,
    hintSuppressed: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    lastPublished: MutableState<Float>,
    decimals: Int,
    draft: MutableState<String>,
    validityCallback: State<(Boolean) -> Unit>,
) {
    // Clearing dirty and moving lastPublished to value lets the outside-change effect in
    // EditorNumericField overwrite the draft again. hintSuppressed keeps the hint hidden until the
    // next edit or failed Enter.
    draft.value = formatNumericDraft(value, decimals)
    dirty.value = false
    lastPublished.value = value
    hintSuppressed.value = true
    tooltipState.dismiss()
    validityCallback.value(true)
}

/** Arrow keys step from the draft (or the value when the draft is invalid), clamped to the range. */
internal fun stepNumericDraft(
    step: Double,
    range: ClosedFloatingPointRange<Float>,
    commitOnEdit: Boolean,
    value: Float,
    onCommit: (Float) -> Unit,
    draft: MutableState<String>,
    decimals: Int,
    hintSuppressed: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    validityCallback: State<(Boolean) -> Unit>,
    lastPublished: MutableState<Float>,
    direction: Int,
    fine: Boolean,
) {
    // An unparsable or out-of-range draft falls back to value, so stepping starts from a number.
    // For example, draft "abc" with value 5, step 1 and direction 10 gives 15.
    val current = parseNumericDraft(draft.value, range) ?: value
    // The Float plus Double sum is narrowed once and then clamped, so range 0..10 with current
    // 9.5, step 1 and direction 1 gives 10.5 → 10.
    val next = (current + direction * (if (fine) step / 10 else step)).toFloat().coerceIn(range.start, range.endInclusive)
    // The shown text is rounded to decimals while next is not: stepping 0.1 from 5 with decimals 0
    // shows "5" but publishes 5.1 when commitOnEdit is set.
    draft.value = formatNumericDraft(next, decimals)
    hintSuppressed.value = false
    validityCallback.value(true)
    // Without commitOnEdit the draft is marked dirty, so outside value changes leave it alone
    // until it is published or restored.
    if (commitOnEdit) {
        dirty.value = false
        lastPublished.value = next
        onCommit(next)
    } else {
        dirty.value = true
    }
}

/**
 * Compact number box. Typing keeps a draft; Enter or leaving the field publishes a valid draft,
 * Esc restores the value, ↑ / ↓ step (Shift ×10, Alt ×0.1). An invalid draft is reported through
 * [onValidityChange] and shown with a red frame and a hint.
 */
@Composable
fun EditorNumericField(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    range: ClosedFloatingPointRange<Float> = -1_000_000f..1_000_000f,
    suffix: String? = null,
    decimals: Int = 0,
    step: Double = 1.0,
    showLabel: Boolean = label.isNotEmpty(),
    resetKey: Any? = null,
    resetVersion: Int = 0,
    commitOnEdit: Boolean = false,
    onCommit: (() -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
    onValidityChange: (Boolean) -> Unit = {},
    onFieldCancelFinished: (() -> Unit)? = null,
) {
    // These four holders are rebuilt from the current value whenever resetKey or resetVersion
    // changes, which discards any unsaved edit. focused and the tooltip state survive such resets.
    val draft = remember(resetKey, resetVersion) { mutableStateOf(formatNumericDraft(value, decimals)) }
    val dirty = remember(resetKey, resetVersion) { mutableStateOf(false) }
    val lastPublished = remember(resetKey, resetVersion) { mutableStateOf(value) }
    // Starting suppressed keeps the hint hidden for an initial value that does not parse, such as
    // one outside range. The red frame still shows, because error depends only on parsed.
    val hintSuppressed = remember(resetKey, resetVersion) { mutableStateOf(true) }
    var focused by remember { mutableStateOf(false) }
    val tooltipState = rememberTooltipState(isPersistent = true)
    DisposableEffect(tooltipState) { TooltipDismissEffect(tooltipState) }
    // Read through rememberUpdatedState so the key and focus lambdas call the latest callbacks.
    val validityCallback = rememberUpdatedState(onValidityChange)
    val publish = rememberUpdatedState(onValueChange)
    val parsed = parseNumericDraft(draft.value, range)
    // Outside changes replace the draft unless the user is editing it.
    LaunchedEffect(value, decimals) {
        // While dirty, even values this field published through commitOnEdit do not replace the
        // text being typed.
        if (!dirty.value) {
            draft.value = formatNumericDraft(value, decimals)
            lastPublished.value = value
        }
    }
    // The hint shows only when the draft is invalid, the hint is unsuppressed and the field is
    // focused. For example, typing "1e9" against the default range shows it, and losing focus
    // hides it but keeps the text.
    LaunchedEffect(parsed == null, hintSuppressed.value, focused) {
        if (parsed == null && !hintSuppressed.value && focused) tooltipState.show() else tooltipState.dismiss()
    }
    // Returns false only for an invalid draft, which is left as typed. A valid draft is published
    // only if dirty, so Enter on an unchanged field succeeds without calling onValueChange.
    // Publishing also rewrites the draft in canonical form: "007" becomes "7" with decimals 0.
    fun commit(): Boolean {
        val next = parsed ?: return false
        if (dirty.value) {
            dirty.value = false
            lastPublished.value = next
            draft.value = formatNumericDraft(next, decimals)
            publish.value(next)
        }
        return true
    }
    // Both helpers are rebuilt from this composition's value and state holders. restore is called
    // by Esc with no arguments, and stepDraft by the arrow keys with a signed count and a fine
    // flag; publish.value passes the current onValueChange.
    val restore = EditorNumericFieldRestoreDraft(tooltipState, value, hintSuppressed, dirty, lastPublished, decimals, draft, validityCallback)
    val stepDraft = EditorNumericFieldStepDraft(step, range, commitOnEdit, value, publish.value, draft, decimals, hintSuppressed, dirty, validityCallback, lastPublished)
    // error colours the frame. enableUserInput = false leaves showing the tooltip to the effect
    // above rather than to hover.
    val error = parsed == null
    // The outer box carries the caller's modifier, so weights and widths apply to the field.
    Box(modifier) { TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Below),
        tooltip = { PlainTooltip { Text("请输入 ${formatNumericDraft(range.start, 2)}～${formatNumericDraft(range.endInclusive, 2)} 的数值；Esc 还原。") } },
        state = tooltipState,
        enableUserInput = false,
    ) {
        CompactFrame(
            modifier = Modifier.fillMaxWidth(),
            label = label.takeIf { showLabel },
            suffix = suffix,
            isError = error,
            enabled = enabled,
        ) { textModifier ->
            BasicTextField(
                value = draft.value,
                onValueChange = { text ->
                    draft.value = text
                    dirty.value = true
                    hintSuppressed.value = false
                    val next = parseNumericDraft(text, range)
                    validityCallback.value(next != null)
                    if (commitOnEdit && next != null) {
                        // Each parsable keystroke is published at once, yet dirty stays true. The
                        // typed text therefore survives outside echoes, and a later commit()
                        // publishes the reformatted value again.
                        lastPublished.value = next
                        publish.value(next)
                    }
                },
                enabled = enabled,
                singleLine = true,
                textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = MaterialTheme.typography.bodySmall.fontSize),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions.Default,
                modifier = textModifier
                    .onFocusChanged { state ->
                        if (focused && !state.isFocused) commit()
                        // Commit runs only on a focused-to-unfocused transition, so the first
                        // callback after composition does not publish.
                        focused = state.isFocused
                    }
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only key-down events are handled. Enter, Esc and the arrows are consumed
                        // in the preview pass, so neither the text field nor ancestor onKeyEvent
                        // handlers see them; other keys pass through.
                        when (event.key) {
                            Key.Enter, Key.NumPadEnter -> {
                                // onCommit and onSubmit run only after a successful commit. A
                                // failed one lifts the suppression so the hint appears while
                                // focused.
                                if (commit()) {
                                    onCommit?.invoke()
                                    onSubmit?.invoke()
                                } else {
                                    hintSuppressed.value = false
                                }
                                true
                            }
                            Key.Escape -> {
                                restore()
                                onFieldCancelFinished?.invoke()
                                true
                            }
                            Key.DirectionUp, Key.DirectionDown -> {
                                val direction = if (event.key == Key.DirectionUp) 1 else -1
                                // Shift and Alt can combine: the count becomes ±10 and the fine
                                // flag is passed as well.
                                stepDraft(if (event.isShiftPressed) direction * 10 else direction, event.isAltPressed)
                                true
                            }
                            else -> false
                        }
                    },
            )
        }
    } }
}

/** Shared frame of the compact fields: optional label, the text, optional suffix. */
@Composable
private fun CompactFrame(
    modifier: Modifier,
    label: String?,
    suffix: String?,
    isError: Boolean,
    enabled: Boolean,
    content: @Composable (Modifier) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = modifier
            .heightIn(min = 28.dp)
            .border(1.dp, if (isError) scheme.error else scheme.outlineVariant, MaterialTheme.shapes.extraSmall)
            .background(scheme.surface, MaterialTheme.shapes.extraSmall)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled fields dim only the label and suffix here. The border and the content's text
        // colour are not changed.
        val contentAlpha = if (enabled) 1f else 0.38f
        if (label != null) Text(label, color = scheme.onSurfaceVariant.copy(alpha = contentAlpha), style = MaterialTheme.typography.labelSmall, maxLines = 1)
        // The content box takes the width left after the label and suffix. Its modifier is the
        // base that the fields extend with focus and key handling.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { content(Modifier.fillMaxWidth()) }
        if (suffix != null) Text(suffix, color = scheme.onSurfaceVariant.copy(alpha = contentAlpha), style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/**
 * Key handling shared by the text boxes, run in the preview pass before the text field. Enter and
 * Esc are always consumed and then call onReturnToCanvas when it is given. ↑ / ↓ are consumed only
 * when onStep exists; otherwise they return false and reach the text field.
 */
private fun Modifier.compactKeys(
    onEnter: () -> Unit,
    onEscape: () -> Unit,
    onStep: ((Int, Boolean) -> Unit)?,
    onReturnToCanvas: (() -> Unit)?,
): Modifier = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (event.key) {
        Key.Enter, Key.NumPadEnter -> { onEnter(); onReturnToCanvas?.invoke(); true }
        Key.Escape -> { onEscape(); onReturnToCanvas?.invoke(); true }
        Key.DirectionUp -> onStep?.let { it(1, event.isShiftPressed); true } ?: false
        Key.DirectionDown -> onStep?.let { it(-1, event.isShiftPressed); true } ?: false
        else -> false
    }
}

/**
 * Compact single-line text box with a label and suffix. Enter, Esc and leaving the field call
 * back; ↑ / ↓ go to [onStep] when given (Shift for larger steps).
 */
@Composable
fun EditorCompactField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    suffix: String? = null,
    isError: Boolean = false,
    onFocusLost: () -> Unit = {},
    onEnter: () -> Unit = {},
    onEscape: () -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    error: String? = null,
    onStep: ((Int, Boolean) -> Unit)? = null,
    onReturnToCanvas: (() -> Unit)? = null,
) {
    // Remembers the last focus state so onFocusLost fires only when focus actually leaves.
    var focused by remember { mutableStateOf(false) }
    // The error string is exposed as a semantics error, independently of isError, which alone
    // turns the border red.
    CompactFrame(modifier.semantics { if (error != null) error(error) }, label, suffix, isError, enabled) { textModifier ->
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = MaterialTheme.typography.bodySmall.fontSize),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = textModifier
                .onFocusChanged { state ->
                    if (focused && !state.isFocused) onFocusLost()
                    focused = state.isFocused
                }
                .compactKeys(onEnter, onEscape, onStep, onReturnToCanvas),
        )
    }
}

/** The same box over a [TextFieldValue], for text whose input-method composition matters. */
@Composable
fun EditorCompactField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    isError: Boolean = false,
    error: String? = null,
    onEnter: () -> Unit = {},
) {
    // This variant has no suffix, focus callback or arrow stepping. Esc is consumed with an empty
    // handler and does nothing. Enter is ignored while an input-method composition is active, so
    // confirming a candidate does not submit.
    CompactFrame(modifier.semantics { if (error != null) error(error) }, label, null, isError, enabled) { textModifier ->
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = MaterialTheme.typography.bodySmall.fontSize),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = textModifier.compactKeys(
                onEnter = { if (value.composition == null) onEnter() },
                onEscape = {},
                onStep = null,
                onReturnToCanvas = null,
            ),
        )
    }
}

/** Drop-down choice among (value, label) pairs. */
@Composable
fun EditorCompactChoice(
    value: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().height(28.dp).editorNonTextShortcuts(enabled),
            enabled = enabled,
            shape = MaterialTheme.shapes.extraSmall,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) {
            // Shows the title of the matching option, or the raw value when no option matches it.
            Text(
                options.firstOrNull { it.first == value }?.second ?: value,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(" ▾", style = MaterialTheme.typography.bodySmall)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an item closes the menu and calls onSelect only for a different option, so
            // re-picking the current one does nothing.
            options.forEach { (option, title) ->
                DropdownMenuItem(
                    text = { Text(title, style = MaterialTheme.typography.bodySmall) },
                    onClick = {
                        expanded = false
                        if (option != value) onSelect(option)
                    },
                )
            }
        }
    }
}

/** Slim slider, 0..1 unless told otherwise. */
@Composable
fun EditorCompactSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChangeFinished: (() -> Unit)? = null,
) {
    // Only the displayed position is coerced into valueRange; onValueChange reports the slider's
    // own values. coerceIn throws if the range's start exceeds its end.
    Slider(
        value = value.coerceIn(valueRange.start, valueRange.endInclusive),
        onValueChange = onValueChange,
        modifier = modifier.height(24.dp).editorNonTextShortcuts(enabled),
        enabled = enabled,
        valueRange = valueRange,
        onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(),
    )
}
