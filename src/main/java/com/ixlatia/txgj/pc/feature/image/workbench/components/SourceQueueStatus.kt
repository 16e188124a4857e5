/*
 * Defines the states a queued source item can display, each with a label, an icon and a theme
 * color. Completed and Saved share the check icon and differ only in label and color. Failed is
 * the only state that carries data.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

sealed interface SourceQueueStatus {
    val text: String
    val icon: ImageVector
    /**
     * The scheme is passed in at each call, so the color follows whatever theme is current instead
     * of being fixed when the object is created.
     */
    fun color(colors: ColorScheme): Color

    data object Pending : SourceQueueStatus {
        override val text = "待处理"
        override val icon = Icons.Outlined.RadioButtonUnchecked
        override fun color(colors: ColorScheme) = colors.onSurfaceVariant
    }

    data object Processing : SourceQueueStatus {
        override val text = "处理中"
        override val icon = Icons.Outlined.HourglassTop
        override fun color(colors: ColorScheme) = colors.primary
    }

    data object Completed : SourceQueueStatus {
        override val text = "处理完成"
        override val icon = Icons.Outlined.CheckCircle
        override fun color(colors: ColorScheme) = colors.tertiary
    }

    data object Saved : SourceQueueStatus {
        override val text = "已保存"
        override val icon = Icons.Outlined.CheckCircle
        override fun color(colors: ColorScheme) = colors.primary
    }

    data class Failed(val reason: String) : SourceQueueStatus {
        /**
         * The failure reason itself is used as the label, so no fixed text is shown for this
         * state.
         */
        override val text = reason
        override val icon = Icons.Outlined.Error
        override fun color(colors: ColorScheme) = colors.error
    }
}
