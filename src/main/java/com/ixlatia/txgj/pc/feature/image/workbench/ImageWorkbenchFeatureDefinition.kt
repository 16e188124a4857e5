/*
 * Describes one image workbench feature by extending ProcessPlanFactory, ResultPresenter and
 * WorkspaceDelegate. Implementations must supply the key, primary action text, capabilities and
 * rememberFeatureSession. All other members have defaults: featureCode comes from the key, and
 * processing requires login. The primary action exports, and policy, presentation and workspace
 * behaviour take their defaults. The click, shortcut, feedback, inspector and saved-result hooks
 * do nothing or return false or null, while primaryActionEnabled and primaryActionText pass
 * through the given default and the static text.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.runtime.Composable

import com.ixlatia.txgj.pc.core.feature.AppFeature

interface ImageWorkbenchFeatureDefinition :
    ProcessPlanFactory,
    ResultPresenter,
    WorkspaceDelegate {
    val key: AppFeature

    val featureCode: String
        get() = key.code

    val primaryActionText: String

    /**
     * Saves straight after processing only for a non-AI feature whose primary action exports and
     * whose capabilities support export, so overriding primaryActionMode changes this too.
     */
    val savesDirectlyAfterProcessing: Boolean
        get() = !key.isAiFeature &&
            primaryActionMode == ImageWorkbenchPrimaryActionMode.Export &&
            capabilities.supportsExport

    val directSaveFailureMessage: String
        get() = "保存图片失败"

    val requiresLoginBeforeProcessing: Boolean
        get() = true

    val capabilities: ImageFeatureCapabilities

    val primaryActionMode: ImageWorkbenchPrimaryActionMode
        get() = ImageWorkbenchPrimaryActionMode.Export

    val sourcePolicy: ImageWorkbenchSourcePolicy
        get() = ImageWorkbenchSourcePolicy()

    val presentation: ImageWorkbenchFeaturePresentation
        get() = ImageWorkbenchFeaturePresentationCatalog.forFeature(key)

    val workspaceBehavior: ImageWorkbenchWorkspaceBehavior
        get() = ImageWorkbenchWorkspaceBehavior.Default

    @Composable
    fun rememberFeatureSession(context: ImageWorkbenchContext): ImageFeatureSession

    fun onResultSaved(state: ImageFeatureSession, cropSession: ImageWorkbenchCropSession) {}

    fun primaryActionEnabled(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        defaultEnabled: Boolean,
    ): Boolean {
        return defaultEnabled
    }

    fun primaryActionText(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): String {
        return primaryActionText
    }

    fun onPrimaryActionClick(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): Boolean {
        return false
    }

    fun primaryActionFeedback(state: ImageFeatureSession): ImageWorkbenchNotice? {
        return null
    }

    fun onInspectorInteraction(state: ImageFeatureSession) {}

    fun onPreviewToggleShortcut(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): Boolean {
        return false
    }
}
