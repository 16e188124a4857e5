/*
 * Lets preset tests get a feature session without a window. composeOnce runs a composable a single
 * time inside a Composition whose applier drops every node operation, so only remember and state
 * logic takes effect, then disposes it and hands back the value. workbenchContext builds an
 * Editing-phase context with neutral billing and output settings. session feeds such a context to
 * a definition's rememberFeatureSession through composeOnce, and presetSession narrows that result
 * with requirePresetImageFeatureSession.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchImageLoadState
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * Every insert, move, remove and clear is a no-op on a Unit root, so composables that emit nodes
 * run with no tree behind them.
 */
private object NoUiApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) = Unit
    override fun insertBottomUp(index: Int, instance: Unit) = Unit
    override fun remove(index: Int, count: Int) = Unit
    override fun move(from: Int, to: Int, count: Int) = Unit
    override fun onClear() = Unit
}

/** Runs one composition, as the workbench screen does, and returns what [content] produced. */
internal fun <T> composeOnce(content: @Composable () -> T): T {
    // The value is captured inside setContent because that lambda must return Unit; the unchecked
    // cast below hands it back as T.
    var result: Any? = null
    // No recompose loop is ever run on this Recomposer, so the result reflects the first
    // composition only.
    val composition = Composition(NoUiApplier, Recomposer(Dispatchers.Unconfined))
    composition.setContent { result = content() }
    composition.dispose()
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/**
 * selected defaults to the first source, or to null for an empty list. The image state is Ready
 * with selectedSize when a size is given and Loading otherwise: a size of 40 by 30 gives
 * Ready(40x30).
 */
internal fun workbenchContext(
    feature: AppFeature,
    sources: List<File>,
    selected: File? = sources.firstOrNull(),
    selectedSize: IntSize? = null,
): ImageWorkbenchContext = ImageWorkbenchContext(
    feature = feature,
    sourceFiles = sources,
    selectedFile = selected,
    selectedImageState = selectedSize?.let { ImageWorkbenchImageLoadState.Ready(it) } ?: ImageWorkbenchImageLoadState.Loading,
    phase = ImageWorkbenchPhase.Editing,
    completionInfo = null,
    exportProgress = null,
    isExecuting = false,
    billingUnitScore = 0,
    billingTotalScore = 0,
    outputDirectory = null,
    outputNamePrefix = "",
    outputNameSuffix = "",
    savesDirectlyAfterProcessing = false,
)

/** The session the workbench screen remembers for [definition]. */
internal fun ImageWorkbenchFeatureDefinition.session(context: ImageWorkbenchContext): ImageFeatureSession =
    composeOnce { rememberFeatureSession(context) }

internal fun ImageWorkbenchFeatureDefinition.presetSession(context: ImageWorkbenchContext): PresetImageFeatureSession =
    session(context).requirePresetImageFeatureSession()
