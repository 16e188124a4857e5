/*
 * Adapts a PresetImageFeatureSpec into an image workbench feature by copying the spec's key,
 * label, capabilities, action mode, source policy and workspace behavior into its properties. Each
 * composition remembers a PresetImageFeatureSession, which the inspector and plan builder cast
 * back with requirePresetImageFeatureSession. The overridable validationMessage controls both
 * whether the primary action is enabled and whether a plan is built, so a subclass that returns a
 * message disables the action and gets an UnsupportedPlan.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureCapabilities
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.ui.feature.presentation

internal open class PresetImageFeatureDefinition(
    protected val spec: PresetImageFeatureSpec
) : ImageWorkbenchFeatureDefinition {
    override val key: AppFeature = spec.key
    override val primaryActionText: String = spec.primaryActionText
    override val capabilities: ImageFeatureCapabilities = spec.capabilities
    override val primaryActionMode: ImageWorkbenchPrimaryActionMode = spec.primaryActionMode
    override val sourcePolicy: ImageWorkbenchSourcePolicy = spec.sourcePolicy
    override val workspaceBehavior: ImageWorkbenchWorkspaceBehavior = spec.workspaceBehavior

    @Composable
    override fun rememberFeatureSession(context: ImageWorkbenchContext): ImageFeatureSession {
        // The session is keyed on both the spec key and the context's feature code. Changing
        // either one discards the old session and its settings and builds a new one; otherwise the
        // session survives recomposition.
        return remember(spec.key, context.feature.code) {
            PresetImageFeatureSession(spec = spec)
        }
    }

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier
    ) {
        PresetImageFeatureInspector(
            spec = spec,
            state = state.requirePresetImageFeatureSession(),
            context = context,
            modifier = modifier
        )
    }

    /**
     * 子类覆写此方法返回校验失败提示。返回 null 表示通过。
     * 默认实现：不做参数校验，直接放行。
     */
    protected open fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): String? = null

    /**
     * This only narrows the default: it returns false whenever the workbench has already disabled
     * the action or validationMessage returns any message.
     */
    override fun primaryActionEnabled(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        defaultEnabled: Boolean
    ): Boolean = defaultEnabled && validationMessage(state, context) == null

    override fun buildProcessPlan(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): ImageWorkbenchProcessPlan {
        // Validation runs first, so a failing message becomes the plan's reason before the session
        // cast or the operation lookup is attempted.
        validationMessage(state, context)?.let { message ->
            return ImageWorkbenchProcessPlan.UnsupportedPlan(message)
        }
        val presetState = state.requirePresetImageFeatureSession()
        val operation = ImageFeatureOperation.fromFeatureId(featureCode)
        // A real plan is built only when featureCode maps to an operation in
        // imageEngineExportOperations. A null lookup, or an operation outside that set, falls
        // through to the unsupported branch.
        return if (operation != null && operation in imageEngineExportOperations) {
            // Quality is fixed at 0.92 here, and the session combines it with the operation and
            // the context to build the engine parameters.
            ImageWorkbenchProcessPlan.CropThenImageEnginePlan(
                operation = operation,
                parameters = presetState.imageEngineParameters(
                    operation = operation,
                    quality = 0.92f,
                    context = context
                )
            )
        } else {
            ImageWorkbenchProcessPlan.UnsupportedPlan("${context.feature.presentation.displayName} 的处理能力待接入")
        }
    }

}

/**
 * error() throws IllegalStateException when the session was not created by a preset definition, so
 * preset definitions and preset sessions must always be used together.
 */
internal fun ImageFeatureSession.requirePresetImageFeatureSession(): PresetImageFeatureSession {
    return this as? PresetImageFeatureSession
        ?: error("PresetImageFeatureDefinition requires PresetImageFeatureSession.")
}
