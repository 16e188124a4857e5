/*
 * Describes, as data only, the kinds of configuration widgets a preset module toolbar may show.
 * The interface is sealed, so a `when` over it can cover every variant without an else branch, and
 * each variant is a data class compared by value.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInfoRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberInputMode
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import kotlin.ranges.ClosedFloatingPointRange

/**
 * 模块页工具栏只负责枚举允许出现的配置组件。
 */
internal sealed interface PresetToolbarItem {
    /**
     * Every variant overrides this, so it is readable without knowing the concrete kind.
     */
    val id: String

    /**
     * defaultId and columns are stored as given; no check ties defaultId to an entry in options.
     */
    data class Options(
        override val id: String,
        val options: List<ImageWorkbenchOption>,
        val defaultId: String,
        val columns: Int,
        val style: PresetOptionStyle,
    ) : PresetToolbarItem

    data class Slider(
        override val id: String,
        val label: String,
        val defaultValue: Float,
        val valueRange: ClosedFloatingPointRange<Float>,
        val unit: String,
        val steps: Int,
    ) : PresetToolbarItem

    /**
     * The default is kept as text while the bounds are nullable doubles, so it is not checked
     * against them here.
     */
    data class NumberField(
        override val id: String,
        val label: String,
        val defaultValue: String,
        val suffix: String?,
        val inputMode: ImageWorkbenchNumberInputMode,
        val minValue: Double?,
        val maxValue: Double?,
        val wheelStep: Double,
    ) : PresetToolbarItem

    data class ColorPicker(
        override val id: String,
        val label: String,
        val defaultValue: String,
        val swatches: List<String>,
        val allowAlpha: Boolean,
    ) : PresetToolbarItem

    data class ReferenceImage(
        override val id: String,
        val label: String,
        val emptyTitle: String,
        val emptyDescription: String,
    ) : PresetToolbarItem

    /**
     * minLines, maxLines and maxLength are stored unchecked, including their relation to each
     * other.
     */
    data class TextField(
        override val id: String,
        val label: String,
        val defaultValue: String,
        val placeholder: String?,
        val showLabel: Boolean,
        val suffix: String?,
        val singleLine: Boolean,
        val minLines: Int,
        val maxLines: Int,
        val maxLength: Int?,
        val showCharacterCounter: Boolean,
        val blankErrorText: String?,
    ) : PresetToolbarItem

    data class InfoRows(
        override val id: String,
        val rows: List<ImageWorkbenchInfoRow>,
    ) : PresetToolbarItem

    data class ResultPanel(
        override val id: String,
        val title: String,
        val body: String,
    ) : PresetToolbarItem
}
