/*
 * Lays out the image workbench: a caller-supplied canvas on the left, a feature inspector, and a
 * command bar. The available width decides where the inspector goes. At 860dp or more it is docked
 * as a right-hand column; below that it becomes a drawer over a scrim, opened from the command
 * bar's toggle. One flag, compactInspectorVisible, holds the drawer's open state and is shared by
 * the Escape key handler, the scrim, the close button, the toggle and a reset effect. Whether the
 * command bar sits under the docked inspector, along the bottom, or nowhere depends on the
 * inspector mode and on whether a text-to-image prompt is still editable.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchResultKind
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun ImageWorkbenchScaffold(
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    context: ImageWorkbenchContext,
    cropSession: ImageWorkbenchCropSession,
    actions: ImageWorkbenchActions,
    modifier: Modifier,
    content: @Composable (Modifier) -> Unit
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // Keyed on context.feature, so switching to another feature rebuilds the state and the drawer
    // starts closed again.
    var compactInspectorVisible by remember(context.feature) { mutableStateOf(false) }
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Preview handler runs before the children see the key. Escape is consumed only on key-up
        // and only while the drawer is open. In every other case it returns false so the key
        // passes on to the content.
        BoxWithConstraints(modifier = Modifier.fillMaxSize().onPreviewKeyEvent { keyEvent ->
            if (compactInspectorVisible && keyEvent.key == Key.Escape && keyEvent.type == KeyEventType.KeyUp) {
                compactInspectorVisible = false
                true
            } else false
        }) {
            val inspectorProfile = definition.presentation.inspector
            // The inspector is offered only when the feature's profile allows it and no result
            // preview is showing. It becomes exactly one of wide or compact from the width check
            // below.
            val inspectorAvailable = !context.showsResultPreview && inspectorProfile.available
            // Example: a maxWidth of 1024dp gives a docked column, while 700dp gives the compact
            // drawer.
            val wideInspector = !context.showsResultPreview && inspectorProfile.available && maxWidth >= 860.dp
            val compactInspector = !context.showsResultPreview && inspectorProfile.available && !wideInspector
            // Clamped so the drawer never exceeds the screen. With a token width of 360dp and a
            // maxWidth of 300dp, the drawer is 300dp wide.
            val inspectorWidth = tokens.layout.editorInspectorWidth.coerceAtMost(maxWidth)
            // True while a text-to-image prompt can still be edited. In that state the scaffold
            // places no command bar at all, neither docked nor at the bottom.
            val textImagePromptEditable = definition.presentation.resultKind == ImageWorkbenchResultKind.TextToImage && !context.showsResultPreview && !context.phase.isBusy && !context.isExecuting
            val dockInlineCommand = wideInspector && !textImagePromptEditable
            // Closes the drawer when the layout widens or the inspector becomes unavailable.
            // Without this, a stale open flag would make the drawer reappear the next time the
            // window narrows.
            LaunchedEffect(wideInspector, inspectorAvailable) { if (wideInspector || !inspectorAvailable) compactInspectorVisible = false }
            Column(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                            // The canvas gets a weighted modifier, so it takes whatever height the
                            // column leaves free.
                            content(Modifier.weight(1f).fillMaxWidth())
                        }
                        if (wideInspector) {
                            VerticalDivider(color = colors.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha))
                            Column(modifier = Modifier.width(tokens.layout.editorInspectorWidth).fillMaxHeight()) {
                                ImageWorkbenchInspectorHost(definition, featureState, context, cropSession, actions, Modifier.weight(1f).fillMaxWidth())
                                // Docked under the inspector without a toggle, because the
                                // inspector is already visible in this layout.
                                if (dockInlineCommand) ImageWorkbenchCommandBar(
                                    definition = definition,
                                    featureState = featureState,
                                    context = context,
                                    actions = actions,
                                    showInspectorToggle = false,
                                    inspectorVisible = false,
                                    modifier = Modifier.fillMaxWidth(),
                                    fillPrimaryAction = true
                                )
                            }
                        }
                    }
                    // The scrim is composed first so that the drawer is drawn above it. Tapping
                    // anywhere on the scrim closes the drawer.
                    if (compactInspector && compactInspectorVisible) {
                        Surface(
                            onClick = { compactInspectorVisible = false },
                            modifier = Modifier.fillMaxSize().semantics { contentDescription = "收起面板" },
                            color = colors.scrim.copy(alpha = tokens.state.dialogGlassDimAlpha)
                        ) {}
                        // Inside the Box, the drawer is aligned to the right edge and covers the
                        // full height of the content area.
                        Surface(
                            modifier = Modifier.align(Alignment.CenterEnd).width(inspectorWidth).fillMaxHeight(),
                            color = colors.surface,
                            shadowElevation = tokens.layout.dialogSurfaceShadowElevation
                        ) {
                            Column(modifier = Modifier.fillMaxSize()) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = tokens.layout.sectionGap),
                                    verticalAlignment = Alignment.CenterVertically
                                ) { Text(inspectorProfile.panelLabel, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall); IconButton(onClick = { compactInspectorVisible = false }) {} }
                                HorizontalDivider(color = colors.outlineVariant)
                                // A separate inspector host instance, shown only while the drawer
                                // is open.
                                ImageWorkbenchInspectorHost(definition, featureState, context, cropSession, actions, Modifier.weight(1f).fillMaxWidth())
                            }
                        }
                    }
                }
                // The bottom bar appears only when the command bar is neither docked nor
                // suppressed by prompt editing. Its toggle is shown only in compact mode, and it
                // flips the shared drawer flag.
                if (!textImagePromptEditable && !dockInlineCommand) ImageWorkbenchCommandBar(
                    definition = definition,
                    featureState = featureState,
                    context = context,
                    actions = actions,
                    showInspectorToggle = compactInspector,
                    inspectorVisible = compactInspectorVisible,
                    onToggleInspector = { compactInspectorVisible = !compactInspectorVisible },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
