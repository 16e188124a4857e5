/*
 * Renders the text-to-image prompt screen: a multiline prompt field with suggestion chips, an
 * aspect-ratio selector, and a submit button with a billing hint. The composable keeps no copy of
 * the prompt or ratio. Each edit goes to the delegate against the given feature session, and the
 * delegate's prompt and aspectRatio getters supply what is shown on the next recomposition.
 * Submitting calls actions.onStartProcessing. A busy flag, built from the context's phase and
 * executing state, disables every input and swaps the button icon for a spinner.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchTextPromptDelegate
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
internal fun TextToImagePromptStage(
    delegate: ImageWorkbenchTextPromptDelegate,
    featureState: ImageFeatureSession,
    context: ImageWorkbenchContext,
    actions: ImageWorkbenchActions,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    val focusRequester = remember { FocusRequester() }
    val prompt = delegate.prompt(featureState)
    // Either source locks the screen: a phase reporting busy, or the context executing. Both feed
    // the inputs' enabled flags and the button label.
    val busy = context.phase.isBusy || context.isExecuting
    // The prompt must have a non-whitespace character, so a prompt of "   " keeps the button
    // disabled even when nothing is running.
    val canSubmit = prompt.isNotBlank() && !busy
    // Keyed on Unit, so focus is requested once when the stage enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Surface(modifier = modifier, color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().padding(horizontal = tokens.layout.dialogPadding),
            contentAlignment = Alignment.TopCenter
        ) {
            // The inner Column uses heightIn(min = maxHeight), the viewport height from
            // BoxWithConstraints. Short content is then centered by Arrangement.CenterVertically,
            // while taller content grows past the viewport and scrolls with this state.
            val scrollState = rememberScrollState()
            ImageWorkbenchVerticalScrollContainer(scrollState = scrollState) {
                Column(
                    modifier = Modifier
                        .widthIn(max = tokens.layout.settingsContentMaxWidth)
                        .fillMaxWidth()
                        .heightIn(min = maxHeight)
                        .padding(vertical = tokens.layout.dialogPadding),
                    verticalArrangement = Arrangement.spacedBy(tokens.layout.sectionGap, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.Start
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                        horizontalAlignment = Alignment.Start
                    ) {
                        TextToImagePromptHeader()
                        // Remembered per delegate and featureState, so the text field gets the
                        // same lambda across recompositions and a new one only when either key
                        // changes.
                        val onPromptChange = remember(delegate, featureState) { { value: String -> delegate.updatePrompt(featureState, value) } }
                        ImageWorkbenchTextField(
                            label = "画面描述",
                            value = prompt,
                            onValueChange = onPromptChange,
                            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                            placeholder = "描述想生成的画面",
                            singleLine = false,
                            enabled = !busy,
                            minLines = 4,
                            maxLines = 10,
                            showLabel = true
                        )
                        // A chosen suggestion replaces the whole prompt instead of appending to
                        // it. Focus then returns to the field so the user can edit the inserted
                        // text.
                        val onSuggestionClick: (String) -> Unit = remember(delegate, featureState) {
                            { value: String ->
                                delegate.updatePrompt(featureState, value)
                                focusRequester.requestFocus()
                            }
                        }
                        TextToImagePromptSuggestionRow(onSuggestionSelected = onSuggestionClick, enabled = !busy)
                    }
                    // The selected ratio string is passed to the delegate unchanged. The selector
                    // shows whatever the delegate's aspectRatio returns afterwards.
                    val onAspectRatioChange = remember(delegate, featureState) { { value: String -> delegate.updateAspectRatio(featureState, value) } }
                    TextToImageRatioSelector(
                        selectedRatio = delegate.aspectRatio(featureState),
                        onRatioSelected = onAspectRatioChange,
                        enabled = !busy
                    )
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Keyed on canSubmit, so the lambda holds the current value. The check
                            // repeats the button's enabled condition, so a click starts processing
                            // only while the prompt is non-blank and nothing is busy.
                            val onClick = remember(canSubmit, actions) { { if (canSubmit) actions.onStartProcessing() } }
                            Button(
                                onClick = onClick,
                                modifier = Modifier.height(tokens.layout.controlContainerHeight),
                                enabled = canSubmit,
                                contentPadding = ButtonDefaults.ButtonWithIconContentPadding
                            ) {
                                // The spinner takes LocalContentColor, so it matches the button's
                                // content color whether the button is enabled or disabled.
                                if (busy) {
                                    CircularProgressIndicator(modifier = Modifier.size(ButtonDefaults.IconSize), color = LocalContentColor.current)
                                } else {
                                    Icon(imageVector = Icons.Outlined.ArrowUpward, contentDescription = null, modifier = Modifier.size(ButtonDefaults.IconSize))
                                }
                                Spacer(modifier = Modifier.width(ButtonDefaults.IconSpacing))
                                // Order decides the label. isExecuting is tested first, so when
                                // both flags are set the submission label wins. The generation
                                // label appears only when the phase alone is busy, and the start
                                // label when idle.
                                Text(
                                    text = when {
                                        context.isExecuting -> "提交中"
                                        busy -> "生成中"
                                        else -> "开始生成"
                                    }
                                )
                            }
                        }
                        // The hint is placed in the Box, not the Row, so it takes no width from
                        // the Row's layout. It is drawn at the Box's end and shifted 20dp past
                        // that edge, in the same area as the button.
                        ImageWorkbenchBillingHint(
                            text = context.billingHintText(),
                            modifier = Modifier.align(Alignment.CenterEnd).offset(x = 20.dp)
                        )
                    }
                }
            }
        }
    }
}
