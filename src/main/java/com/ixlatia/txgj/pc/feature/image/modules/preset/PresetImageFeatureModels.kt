/*
 * Builds preset specs for features that export locally through the image engine.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

/**
 * The action mode is fixed to Export and the capabilities to imageEngineExportCapabilities, so
 * callers choose only the key, label, source policy, workspace behavior and toolbar sections.
 */
internal fun localImageExportSpec(
    key: AppFeature,
    primaryActionText: String,
    sourcePolicy: ImageWorkbenchSourcePolicy,
    workspaceBehavior: ImageWorkbenchWorkspaceBehavior,
    sections: List<PresetToolbarSection>
): PresetImageFeatureSpec = PresetImageFeatureSpec(
    key = key,
    primaryActionText = primaryActionText,
    primaryActionMode = ImageWorkbenchPrimaryActionMode.Export,
    capabilities = imageEngineExportCapabilities,
    sourcePolicy = sourcePolicy,
    workspaceBehavior = workspaceBehavior,
    sections = sections
)
