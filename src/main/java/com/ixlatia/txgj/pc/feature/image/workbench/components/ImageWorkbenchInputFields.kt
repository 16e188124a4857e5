/*
 * Provides the input controls of the image workbench: a slider row, a numeric field, a general
 * text field and a dense variant of it. The number field wraps the text field: typed text goes
 * through a sanitizer before reaching the caller, the mouse wheel steps the value while the field
 * is focused, and losing focus re-sanitizes with minimum clamping. The text field caps length,
 * shows errors only after the field has been left once, and reports each focus transition to an
 * optional shared focus state taken from a composition local. Compact, unlabeled, single-line
 * fields render through a BasicTextField with outlined decoration; all others use
 * OutlinedTextField.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.components.TxgjSoftSlider
import com.ixlatia.txgj.pc.ui.components.resourceManagerRestorableFocus
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Optional sink for focus transitions of every workbench text field below it; with the default
 * null, fields skip focus reporting. Being static, providing a new value recomposes the whole
 * subtree under the provider.
 */
internal val LocalImageWorkbenchInputFocusState =
    staticCompositionLocalOf<ImageWorkbenchInputFocusState?> { null }

/**
 * Forwards every argument unchanged to TxgjSoftSlider.
 */
@Composable
fun ImageWorkbenchSliderRow(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    enabled: Boolean = true,
    valueText: String? = null
) {
    TxgjSoftSlider(
        label = label,
        value = value,
        onValueChange = onValueChange,
        valueRange = valueRange,
        modifier = modifier,
        steps = steps,
        enabled = enabled,
        valueText = valueText
    )
}

/**
 * Numeric variant of ImageWorkbenchTextField. The default wheelStep is 0.1 only for Decimal mode;
 * Integer and a null mode both step by 1.0.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ImageWorkbenchNumberField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    placeholder: String? = null,
    showLabel: Boolean = true,
    inputMode: ImageWorkbenchNumberInputMode? = ImageWorkbenchNumberInputMode.Integer,
    minValue: Double? = 0.0,
    maxValue: Double? = null,
    wheelStep: Double = if (inputMode == ImageWorkbenchNumberInputMode.Decimal) 0.1 else 1.0,
    enabled: Boolean = true,
    compact: Boolean = false,
    onFocusChanged: (Boolean) -> Unit = {}
) {
    // Mirrors focus for the wheel handler, which must not react to scrolling over an unfocused
    // field.
    var fieldFocused by remember { mutableStateOf(false) }
    // Single entry for sanitized updates: typing calls it with clampMin false, while losing focus
    // calls it with clampMin true.
    fun update(
        rawValue: String,
        clampMin: Boolean = false
    ) = updateWithSanitized(
        enabled = enabled,
        onValueChange = onValueChange,
        // A field without a mode takes whole numbers.
        inputMode = inputMode ?: ImageWorkbenchNumberInputMode.Integer,
        minValue = minValue,
        maxValue = maxValue,
        wheelStep = wheelStep,
        rawValue = rawValue,
        clampMin = clampMin
    )
    ImageWorkbenchTextField(
        label = label,
        value = value,
        onValueChange = ::update,
        modifier = modifier
            .onFocusChanged {
                // Written before the caller's callback runs, so the wheel handler sees the new
                // focus state.
                fieldFocused = it.isFocused
                onFocusChanged(it.isFocused)
                // Only a non-blank value is re-sanitized on blur; an empty field stays empty
                // instead of being filled with a clamped number.
                if (!it.isFocused && value.isNotBlank()) {
                    update(value, true)
                }
            }
            .onPointerEvent(PointerEventType.Scroll) { event ->
                // The mouse wheel steps the value while the field is focused.
                val delta = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                // Wheel events on a disabled or unfocused field, or with zero vertical delta, are
                // left unconsumed for other handlers.
                if (enabled && fieldFocused && delta != 0f) {
                    // Starting point falls back from the parsed text to a finite minValue and then
                    // to 0.0, so an empty or unparsable field can still be stepped.
                    val current = value.toDoubleOrNull()?.takeIf { it.isFinite() }
                        ?: minValue?.takeIf { it.isFinite() }
                        ?: 0.0
                    // Negative delta (wheel away from the user) increases the value. Example: text
                    // "5", wheelStep 1.0, delta -1 gives 6.0 before bounds.
                    val direction = if (delta < 0f) 1.0 else -1.0
                    // The stepped value passes through coerceWorkbenchNumber with the same bounds,
                    // then is formatted for the mode and emitted directly, without
                    // sanitizeWorkbenchNumber.
                    val nextValue = (current + direction * wheelStep).coerceWorkbenchNumber(minValue, maxValue)
                    onValueChange(nextValue.formatWorkbenchNumber(inputMode ?: ImageWorkbenchNumberInputMode.Integer, wheelStep))
                    // Consuming every change keeps handlers that honor consumption, such as an
                    // enclosing scroll container, from also scrolling.
                    event.changes.forEach { wheelChange -> wheelChange.consume() }
                }
            },
        suffix = suffix,
        placeholder = placeholder,
        showLabel = showLabel,
        enabled = enabled,
        compact = compact
    )
}

/**
 * Shared text input used for both plain and numeric workbench fields; chooses between the compact
 * and the outlined rendering at the end.
 */
@Composable
fun ImageWorkbenchTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    placeholder: String? = null,
    showLabel: Boolean = true,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = 1,
    maxLength: Int? = null,
    showCharacterCounter: Boolean = false,
    errorText: String? = null,
    compact: Boolean = false,
    prefix: String? = null
) {
    val inputFocusState = LocalImageWorkbenchInputFocusState.current
    val focusRequester = remember { FocusRequester() }
    val focused = remember { mutableStateOf(false) }
    // Keyed by label, so a field reused with a different label starts untouched again and hides
    // its error.
    val touched = remember(label) { mutableStateOf(false) }
    // Counter never shows more than the limit. Example: 12 characters with maxLength 10 shows "10
    // / 10".
    val characterCount = maxLength?.let { value.length.coerceAtMost(it) } ?: value.length
    val counterText = if (showCharacterCounter && maxLength != null) "$characterCount / $maxLength" else null
    // Errors stay hidden until the field has gone from focused to unfocused at least once.
    val visibleErrorText = errorText?.takeIf { touched.value }
    // A field removed while focused gets no further focus callback, so disposal reports the lost
    // focus itself. Changing the provided focus state also disposes this effect.
    DisposableEffect(inputFocusState) {
        onDispose {
            if (focused.value) {
                inputFocusState?.updateFocus(true, false)
                focused.value = false
            }
        }
    }
    // Built once and handed to both renderings, so focus restoration, accessibility label and
    // focus tracking behave the same in either branch.
    val inputModifier = Modifier
        .resourceManagerRestorableFocus(focusRequester)
        .fillMaxWidth()
        .semantics { contentDescription = label }
        .onFocusChanged {
            // Previous focus is read before it is overwritten below; updateFocus always receives
            // the old and the new state in that order.
            val wasFocused = focused.value
            if (inputFocusState != null) {
                inputFocusState.updateFocus(wasFocused, it.isFocused)
            }
            // Only a focused-to-unfocused transition marks the field touched; gaining focus alone
            // does not.
            if (wasFocused && !it.isFocused) {
                touched.value = true
            }
            focused.value = it.isFocused
        }
    // Every edit is cut to maxLength before reaching the caller. Example: maxLength 4 and input
    // "abcdef" emits "abcd".
    fun update(nextValue: String) {
        val limited = maxLength?.let(nextValue::take) ?: nextValue
        onValueChange(limited)
    }
    // Compact mode needs all three conditions; a labeled or multi-line compact field still uses
    // OutlinedTextField.
    if (compact && !showLabel && singleLine) {
        CompactWorkbenchTextField(
            value = value,
            onValueChange = ::update,
            modifier = modifier,
            inputModifier = inputModifier,
            enabled = enabled,
            focused = focused.value,
            suffix = suffix,
            placeholder = placeholder,
            errorText = visibleErrorText,
            counterText = counterText,
            prefix = prefix
        )
        // Ends here so the outlined field is not composed as well.
        return
    }
    OutlinedTextField(
        value = value,
        onValueChange = ::update,
        modifier = modifier.then(inputModifier),
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        label = if (showLabel) {
            {
                Text(
                    text = label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        } else {
            // A null slot removes the label area from the outlined field.
            null
        },
        placeholder = placeholder?.let {
            {
                // Placeholder line count follows the field's own line limit, with at least one
                // line.
                Text(
                    text = it,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (singleLine) 1 else maxLines.coerceAtLeast(1)
                )
            }
        },
        prefix = prefix?.let {
            {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1
                )
            }
        },
        trailingIcon = suffix?.let {
            {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        },
        supportingText = if (showCharacterCounter && maxLength != null || visibleErrorText != null) {
            {
                Text(
                    text = visibleErrorText ?: counterText.orEmpty(),
                    color = if (visibleErrorText == null) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        // Error color applies only while an error is shown, matching isError
                        // below.
                        MaterialTheme.colorScheme.error
                    },
                    style = MaterialTheme.typography.labelSmall
                )
            }
        } else {
            null
        },
        enabled = enabled,
        isError = visibleErrorText != null,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines.coerceAtLeast(minLines.coerceAtLeast(1)),
        minLines = if (singleLine) 1 else minLines.coerceAtLeast(1)
    )
}

/**
 * Denser single-line field: BasicTextField with Material outlined decoration, smaller text and
 * padding, and supporting text placed below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompactWorkbenchTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    inputModifier: Modifier,
    enabled: Boolean,
    focused: Boolean,
    suffix: String?,
    placeholder: String?,
    errorText: String?,
    counterText: String?,
    prefix: String?
) {
    val tokens = txgjPcTokens()
    val interactionSource = remember { MutableInteractionSource() }
    // Default outlined colors except a softer unfocused border; these colors drive text, cursor,
    // selection and container.
    val colors = OutlinedTextFieldDefaults.colors(
        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
    )
    val isError = errorText != null
    // Text color priority: disabled first, then error, then focused, otherwise unfocused.
    val textColor = when {
        !enabled -> colors.disabledTextColor
        isError -> colors.errorTextColor
        focused -> colors.focusedTextColor
        else -> colors.unfocusedTextColor
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // BasicTextField reads selection colors from this composition local, not from the colors
        // object, so they are provided here.
        CompositionLocalProvider(LocalTextSelectionColors provides colors.textSelectionColors) {
            // The same interactionSource goes to the field, the decoration box and the container,
            // so borders and labels react to this field's focus and hover.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = inputModifier
                    .heightIn(min = tokens.layout.controlContainerHeight)
                    .semantics {
                        // Exposes the visible error to accessibility services, since no Material
                        // field does it here.
                        errorText?.let { error(it) }
                    },
                enabled = enabled,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall.copy(color = textColor),
                cursorBrush = SolidColor(if (isError) colors.errorCursorColor else colors.cursorColor),
                interactionSource = interactionSource,
                decorationBox = { innerTextField ->
                    OutlinedTextFieldDefaults.DecorationBox(
                        value = value,
                        innerTextField = innerTextField,
                        enabled = enabled,
                        singleLine = true,
                        visualTransformation = VisualTransformation.None,
                        interactionSource = interactionSource,
                        isError = isError,
                        placeholder = placeholder?.let {
                            { Text(it, maxLines = 1, style = MaterialTheme.typography.bodySmall) }
                        },
                        prefix = prefix?.let {
                            {
                                Text(
                                    text = it,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        },
                        suffix = suffix?.let {
                            {
                                Text(
                                    text = it,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        },
                        colors = colors,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                        container = {
                            OutlinedTextFieldDefaults.Container(
                                enabled = enabled,
                                isError = isError,
                                interactionSource = interactionSource,
                                shape = MaterialTheme.shapes.extraSmall,
                                colors = colors
                            )
                        }
                    )
                }
            )
        }
        (errorText ?: counterText)?.let { supportingText ->
            Text(
                text = supportingText,
                modifier = Modifier.padding(start = 8.dp, top = 4.dp, end = 8.dp),
                color = if (isError) {
                    // The error text itself, when present, takes the place of the counter and uses
                    // the error color.
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Applied to every typed edit and to the blur clamp. A disabled field drops the edit entirely;
 * otherwise the raw text goes through sanitizeWorkbenchNumber and the result is always emitted,
 * even if unchanged.
 */
private fun updateWithSanitized(
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    inputMode: ImageWorkbenchNumberInputMode,
    minValue: Double?,
    maxValue: Double?,
    wheelStep: Double,
    rawValue: String,
    clampMin: Boolean = false
) {
    if (!enabled) return
    val nextValue = rawValue.sanitizeWorkbenchNumber(
        inputMode,
        minValue,
        maxValue,
        clampMin,
        wheelStep
    )
    onValueChange(nextValue)
}
