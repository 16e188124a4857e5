/*
 * Immutable description of one preset image feature: its AppFeature key, primary action label and
 * mode, capabilities, source and workspace policies with defaults, and the toolbar sections whose
 * items seed a PresetImageFeatureSession's stores.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureCapabilities
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

internal data class PresetImageFeatureSpec(
    val key: AppFeature,
    val primaryActionText: String,
    val primaryActionMode: ImageWorkbenchPrimaryActionMode,
    val capabilities: ImageFeatureCapabilities,
    val sourcePolicy: ImageWorkbenchSourcePolicy = ImageWorkbenchSourcePolicy(),
    val workspaceBehavior: ImageWorkbenchWorkspaceBehavior = ImageWorkbenchWorkspaceBehavior.Default,
    val sections: List<PresetToolbarSection>,
)
