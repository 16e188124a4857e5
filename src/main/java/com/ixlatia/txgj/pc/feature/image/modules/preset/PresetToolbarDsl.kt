/*
 * Builds the image preset toolbar model through small factory functions: each takes named
 * arguments, fills in defaults and returns one PresetToolbarItem variant, while section gathers
 * already-built items into a PresetToolbarSection. A section's id falls back to its title, and its
 * visibleWhen predicate, which is evaluated against a PresetImageFeatureSession, defaults to
 * always true. Most builders pass their arguments straight through. Only options validates its
 * input, and only numberField derives values (input mode and wheel step) from what it is given.
 * infoRows turns label/value pairs into ImageWorkbenchInfoRow entries in the order they are
 * passed. option is public; the other builders are internal.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInfoRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberInputMode
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption

/**
 * 创建预设工具栏选项。
 *
 * @param id 选项值。
 * @param title 展示标题。
 * @param description 可选描述。
 * @param swatchHex 颜色选项使用的颜色值。
 */
fun option(
    id: String,
    title: String,
    description: String? = null,
    swatchHex: String? = null,
): ImageWorkbenchOption =
    ImageWorkbenchOption(
        id = id,
        title = title,
        description = description,
        swatchHex = swatchHex,
    )

/**
 * 注册单选项控件。
 *
 * @param id 控件标识。
 * @param values 可选项列表。
 * @param defaultId 默认选中值。
 * @param columns 网格列数。
 * @param style 展示样式。
 */
internal fun options(
    id: String,
    vararg values: ImageWorkbenchOption,
    defaultId: String,
    columns: Int = 2,
    style: PresetOptionStyle = PresetOptionStyle.Grid,
): PresetToolbarItem.Options {
    // Throws IllegalArgumentException, naming the control id, when no values are passed, so an
    // Options item always has at least one entry. Only emptiness is checked here: defaultId is
    // passed through as given and is not matched against the option ids.
    require(values.isNotEmpty()) { "选项列表不能为空：$id" }
    // toList copies the vararg array into a List that keeps the call order, so the item does not
    // hold the caller's array.
    return PresetToolbarItem.Options(
        id = id,
        options = values.toList(),
        defaultId = defaultId,
        columns = columns,
        style = style,
    )
}

/**
 * 注册滑杆控件。
 */
internal fun slider(
    id: String,
    label: String,
    defaultValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    unit: String = "",
    steps: Int = 0,
): PresetToolbarItem.Slider =
    PresetToolbarItem.Slider(
        id = id,
        label = label,
        defaultValue = defaultValue,
        valueRange = valueRange,
        unit = unit,
        steps = steps,
    )

/**
 * 注册输入框控件。
 *
 * minValue 默认约束为 0，可通过传 null 显式移除。
 *
 * @param id 控件标识。
 * @param label 标签。
 * @param defaultValue 默认值。
 * @param suffix 尾部后缀。
 * @param inputMode 输入法模式；默认由默认值是否为小数决定。
 * @param minValue 最小值；传 null 表示不限制。
 * @param maxValue 最大值；传 null 表示不限制。
 * @param wheelStep 滚轮步进；传 null 使用内置默认值。
 */
internal fun numberField(
    id: String,
    label: String,
    defaultValue: String,
    suffix: String? = null,
    inputMode: ImageWorkbenchNumberInputMode? = null,
    minValue: Double? = 0.0,
    maxValue: Double? = null,
    wheelStep: Double? = null,
): PresetToolbarItem.NumberField {
    // An explicit inputMode always wins. Otherwise the mode is inferred from the text of
    // defaultValue, and only a literal '.' counts: "0.5" gives Decimal, while "100", "1e3" or
    // "1,5" give Integer.
    val resolvedInputMode = inputMode
        ?: if (defaultValue.contains(".")) {
            ImageWorkbenchNumberInputMode.Decimal
        } else {
            ImageWorkbenchNumberInputMode.Integer
        }
    // wheelStep follows the resolved mode, not the raw inputMode argument. For example,
    // defaultValue "2.5" resolves to Decimal with a step of 0.1, and "3" resolves to Integer with
    // a step of 1.0. A wheelStep the caller passes is kept unchanged.
    return PresetToolbarItem.NumberField(
        id = id,
        label = label,
        defaultValue = defaultValue,
        suffix = suffix,
        inputMode = resolvedInputMode,
        minValue = minValue,
        maxValue = maxValue,
        wheelStep = wheelStep ?: if (resolvedInputMode == ImageWorkbenchNumberInputMode.Decimal) 0.1 else 1.0,
    )
}

/**
 * 注册文本控件。
 */
internal fun textField(
    id: String,
    label: String,
    defaultValue: String,
    placeholder: String? = null,
    showLabel: Boolean = true,
    suffix: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = 1,
    maxLength: Int? = null,
    showCharacterCounter: Boolean = false,
    blankErrorText: String? = null,
): PresetToolbarItem.TextField =
    PresetToolbarItem.TextField(
        id = id,
        label = label,
        defaultValue = defaultValue,
        placeholder = placeholder,
        showLabel = showLabel,
        suffix = suffix,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        maxLength = maxLength,
        showCharacterCounter = showCharacterCounter,
        blankErrorText = blankErrorText,
    )

/** 注册颜色控件。 */
internal fun colorPicker(
    id: String,
    label: String,
    defaultValue: String,
    swatches: List<String> = emptyList(),
    allowAlpha: Boolean = true,
): PresetToolbarItem.ColorPicker =
    PresetToolbarItem.ColorPicker(
        id = id,
        label = label,
        defaultValue = defaultValue,
        swatches = swatches,
        allowAlpha = allowAlpha,
    )

/** 注册参考图控件。 */
internal fun referenceImage(
    id: String,
    label: String,
    emptyTitle: String,
    emptyDescription: String,
): PresetToolbarItem.ReferenceImage =
    PresetToolbarItem.ReferenceImage(
        id = id,
        label = label,
        emptyTitle = emptyTitle,
        emptyDescription = emptyDescription,
    )

/** 注册键值列表。 */
internal fun infoRows(
    id: String,
    vararg rows: Pair<String, String>,
): PresetToolbarItem.InfoRows =
    PresetToolbarItem.InfoRows(
        id = id,
        rows = rows.map { (label, value) -> ImageWorkbenchInfoRow(label = label, value = value) },
    )

/**
 * 注册工具栏分区。
 */
internal fun section(
    title: String,
    vararg items: PresetToolbarItem,
    id: String = title,
    description: String? = null,
    visibleWhen: (PresetImageFeatureSession) -> Boolean = { true },
): PresetToolbarSection =
    PresetToolbarSection(
        id = id,
        title = title,
        description = description,
        items = items.toList(),
        visibleWhen = visibleWhen,
    )
