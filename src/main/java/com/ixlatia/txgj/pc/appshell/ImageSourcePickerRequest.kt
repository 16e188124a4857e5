/*
 * Pairs an app feature with an optional launch offset; data-class equality compares both fields.
 */
package com.ixlatia.txgj.pc.appshell

import androidx.compose.ui.geometry.Offset
import com.ixlatia.txgj.pc.core.feature.AppFeature

internal data class ImageSourcePickerRequest(
    val feature: AppFeature,
    private val launchOrigin: Offset?
)
