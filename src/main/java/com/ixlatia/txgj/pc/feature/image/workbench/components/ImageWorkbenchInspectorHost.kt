/*
 * Lays out the image workbench's right-hand inspector: a weighted upper area holding the feature's
 * own Inspector and, below it, the feature's ActionPreview. Both are hidden while the context
 * shows a result preview. Controls are live only when input is ready and the phase is Editing;
 * otherwise a modifier dims them and swallows their pointer and key input. Focus entering or
 * leaving the panel is reported to the shared input-focus state from the composition local, and
 * the panel may notify the feature definition on each press.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun ImageWorkbenchInspectorHost(
    definition: ImageWorkbenchFeatureDefinition,
    state: ImageFeatureSession,
    context: ImageWorkbenchContext,
    cropSession: ImageWorkbenchCropSession,
    actions: ImageWorkbenchActions,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val presentation = definition.presentation.inspector
    // Input is ready if an image is selected or the feature does not need one; with no image and
    // requiresSelectedSource true this is false.
    val inputReady = context.hasSelectedImage || !definition.capabilities.requiresSelectedSource
    // Even with input ready, any phase other than Editing leaves the controls disabled.
    val controlsEnabled = inputReady && context.phase == ImageWorkbenchPhase.Editing
    val inputFocusState = LocalImageWorkbenchInputFocusState.current
    // Holds the last focus value seen, so each report can carry both the previous and the new
    // value.
    var focusInside by remember { mutableStateOf(false) }
    // Keyed on the focus holder, so onDispose runs when the holder changes or the panel leaves
    // composition; it reads focusInside at that moment through the delegate, not as it was at
    // setup.
    DisposableEffect(inputFocusState) {
        onDispose {
            inputFocusState?.updateInspectorFocus(focusInside, false)
        }
    }
    // onFocusChanged sits before focusGroup, so hasFocus is true while any focusable descendant
    // holds focus.
    Surface(
        modifier = modifier
            .onFocusChanged { focusState ->
                inputFocusState?.updateInspectorFocus(focusInside, focusState.hasFocus)
                focusInside = focusState.hasFocus
            }
            .focusGroup()
            .inspectorInteractionHandler(
                definition = definition,
                state = state,
                context = context,
            ),
        color = colors.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = tokens.layout.sectionGap,
                    top = tokens.layout.editorToolbarVerticalPadding,
                    end = tokens.layout.sectionGap,
                    bottom = tokens.layout.sectionGap,
                ),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.sectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Weight 1 gives this area all the height the ActionPreview below leaves free.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // spaciousSections swaps the normal inspector gap for the larger dialog padding;
                // the same gap is used by both nested columns.
                val inspectorSectionGap = if (presentation.spaciousSections) {
                    tokens.layout.dialogPadding
                } else {
                    tokens.layout.editorInspectorSectionGap
                }
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(inspectorSectionGap),
                ) {
                    // With a result preview shown, the weighted area still takes its space but
                    // stays empty.
                    if (!context.showsResultPreview) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // When scrollable, the content scrolls vertically and gets bottom
                            // padding so the last section does not sit flush against the edge.
                            val inspectorContentModifier = if (presentation.scrollable) {
                                Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rememberScrollState())
                                    .padding(bottom = tokens.layout.sectionGap)
                            } else {
                                Modifier.fillMaxSize()
                            }
                            Column(
                                modifier = inspectorContentModifier,
                                verticalArrangement = Arrangement.spacedBy(inspectorSectionGap),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // With fillAvailableHeight, the feature inspector takes a weight
                                // of 1 and so fills the height left in the column.
                                val featureInspectorModifier = if (presentation.fillAvailableHeight) {
                                    Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                } else {
                                    Modifier.fillMaxWidth()
                                }
                                // The disabling modifier is chained after the layout modifier, so
                                // it covers the feature's whole inspector.
                                definition.Inspector(
                                    state = state,
                                    context = context,
                                    cropSession = cropSession,
                                    actions = actions,
                                    modifier = featureInspectorModifier.then(
                                        if (controlsEnabled) {
                                            Modifier
                                        } else {
                                            Modifier.disabledWorkbenchInspectorControls(
                                                disabledAlpha = tokens.state.disabledContentAlpha
                                            )
                                        }
                                    ),
                                )
                            }
                        }
                    }
                }
            }
            // The ActionPreview follows the same result-preview rule and the same enabled or
            // disabled modifier as the inspector.
            if (!context.showsResultPreview) {
                definition.ActionPreview(
                    state = state,
                    context = context,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (controlsEnabled) {
                                Modifier
                            } else {
                                Modifier.disabledWorkbenchInspectorControls(
                                    disabledAlpha = tokens.state.disabledContentAlpha
                                )
                            }
                        ),
                )
            }
        }
    }
}

/**
 * The condition is checked on each composition, so once the phase leaves Editing the pointer
 * handler is swapped for a plain Modifier.
 */
private fun Modifier.inspectorInteractionHandler(
    definition: ImageWorkbenchFeatureDefinition,
    state: ImageFeatureSession,
    context: ImageWorkbenchContext,
): Modifier = then(
    if (
        definition.presentation.inspector.switchesGifTimelineOnInteraction &&
        context.phase == ImageWorkbenchPhase.Editing
    ) {
        // Keyed on definition and state, so the gesture loop restarts with the new values if
        // either changes.
        Modifier.pointerInput(definition, state) {
            awaitEachGesture {
                // The Initial pass with requireUnconsumed set to false catches each first press
                // before children see it, even one a child later consumes; the press is not
                // consumed here.
                awaitFirstDown(
                    requireUnconsumed = false,
                    pass = PointerEventPass.Initial,
                )
                // Runs once per gesture, on the first down only; any further moves and releases in
                // that gesture do not trigger it.
                definition.onInspectorInteraction(state)
            }
        }
    } else {
        Modifier
    }
)

/**
 * Dims the controls and cuts them off from input while leaving them in the layout.
 */
private fun Modifier.disabledWorkbenchInspectorControls(
    disabledAlpha: Float,
): Modifier = this
    .alpha(disabledAlpha)
    // Tab keys are dropped and pointer events are consumed in the initial pass.
    .onPreviewKeyEvent { keyEvent -> keyEvent.key != Key.Tab }
    .pointerInput(Unit) {
        // Runs for as long as this modifier stays attached; it ends when the modifier is dropped
        // because the controls become enabled.
        awaitPointerEventScope {
            while (true) {
                // Taking each event in the Initial pass, before descendants, means every change
                // reaches the inner controls already consumed.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { change ->
                    change.consume()
                }
            }
        }
    }
