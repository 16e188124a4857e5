/*
 * Serves as the workbench's key-event callback, returning true when an event is consumed. For a
 * text-to-image feature that has no result yet, a Ctrl or Meta plus Enter chord without Alt is
 * handled here. Every other event goes to the screen coordinator, along with the same focus state,
 * binding, actions and remove-file request. Because the chord is caught first, the coordinator's
 * own modifier+Enter branch never sees it while this feature is in that state.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInputFocusState

import java.io.File

// 工作台的键盘事件处理：文本转图像的提交快捷键在此处理，其余交给屏幕协调器。
internal class ImageWorkbenchKeyEventHandler(
    internal val definition: ImageWorkbenchFeatureDefinition,
    internal val context: ImageWorkbenchContext,
    internal val featureState: ImageFeatureSession,
    internal val actions: ImageWorkbenchActions,
    internal val screenCoordinator: ImageWorkbenchScreenCoordinator,
    internal val inputFocusState: ImageWorkbenchInputFocusState,
    internal val binding: ImageWorkbenchScreenBinding,
    internal val requestRemoveFile: (File) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // 文本转图像专用快捷键：Ctrl/Meta+Enter 触发生图。
        if (definition.presentation.resultKind == ImageWorkbenchResultKind.TextToImage &&
            !context.hasResult &&
            keyEvent.key == Key.Enter &&
            !keyEvent.isAltPressed &&
            (keyEvent.isCtrlPressed || keyEvent.isMetaPressed)
        ) {
            // Only the key-up starts generation, and only when the phase is not busy, nothing is
            // executing and the prompt is not blank.
            if (keyEvent.type == KeyEventType.KeyUp &&
                !context.phase.isBusy &&
                !context.isExecuting
            ) {
                val textDelegate = definition as ImageWorkbenchTextPromptDelegate
                if (textDelegate.prompt(featureState).isNotBlank()) {
                    actions.onStartProcessing()
                }
            }
            // The chord is consumed even when nothing ran, for example on key-down or with a blank
            // prompt, so the coordinator's Enter shortcut cannot fire as well.
            return true
        }

        return screenCoordinator.handleKeyEvent(
            event = keyEvent,
            inputFocusState = inputFocusState,
            binding = binding,
            actions = actions,
            onRequestRemoveFile = requestRemoveFile,
        )
    }
}
