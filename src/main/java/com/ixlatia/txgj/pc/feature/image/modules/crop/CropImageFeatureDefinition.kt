/*
 * Defines the image-crop feature for the image workbench as a stateless singleton that the
 * workbench queries for its key, action label, source policy and workspace behavior. The workbench
 * gets a per-feature session from it, shows the shared crop inspector, and receives a fixed
 * crop-only process plan. Failure reasons are turned into user-facing text. The session type
 * carries no data.
 */
package com.ixlatia.txgj.pc.feature.image.modules.crop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.modules.preset.imageOnlySourcePolicy
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureCapabilities
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

internal object CropImageFeatureDefinition : ImageWorkbenchFeatureDefinition {
    override val key: AppFeature = AppFeature.IMAGE_CROP
    override val primaryActionText: String = "生成裁剪图"
    override val capabilities = ImageFeatureCapabilities()
    override val sourcePolicy: ImageWorkbenchSourcePolicy = imageOnlySourcePolicy
    override val workspaceBehavior: ImageWorkbenchWorkspaceBehavior =
        ImageWorkbenchWorkspaceBehavior.RequiredDirectCrop

    @Composable
    override fun rememberFeatureSession(context: ImageWorkbenchContext): ImageFeatureSession {
        // Keyed on the feature code, so the same CropImageState survives recompositions and a new
        // one is made only when that code changes.
        return remember(context.feature.code) {
            CropImageState()
        }
    }

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        // The state and actions are not used; only the crop session and context reach the shared
        // crop inspector.
        ImageWorkbenchCropInspector(
            cropSession = cropSession,
            context = context,
            modifier = modifier,
        )
    }

    override fun buildProcessPlan(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): ImageWorkbenchProcessPlan {
        // The plan does not depend on state or context, so every run uses the crop-only plan.
        return ImageWorkbenchProcessPlan.CropOnlyPlan
    }

    override fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String,
    ): String {
        // Any reason containing 裁剪 gets the fixed retry text; any other reason, such as "disk
        // full", becomes "处理失败：disk full".
        return if (reason.contains("裁剪", ignoreCase = true)) {
            "裁剪器初始化失败，请稍后重试"
        } else {
            "处理失败：$reason"
        }
    }
}

/**
 * It has no members, so it only satisfies the session type and holds no crop settings.
 */
private class CropImageState : ImageFeatureSession
