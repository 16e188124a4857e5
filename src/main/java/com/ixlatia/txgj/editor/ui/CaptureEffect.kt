/*
 * Serves as the body of a Compose DisposableEffect. Each time the effect runs, it returns a new
 * CaptureDisposer built from its own constructor values, so cleanup runs when the effect's keys
 * change or it leaves composition.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key

internal class CaptureEffect(
    private val recording: Boolean,
    private val action: EditorShortcutAction,
    private val capturing: MutableState<EditorShortcutAction?>,
    private val captureInput: EditorCanvasInput,
    private val captureFocused: MutableState<Boolean>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val captureKey: MutableState<Key?>,
    private val captureError: MutableState<String?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The scope parameter is unused and nothing is set up on entry. The recording flag and action
     * are handed over as they are now, for the disposer to compare at teardown.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return CaptureDisposer(
            recording = recording,
            action = action,
            capturing = capturing,
            captureInput = captureInput,
            captureFocused = captureFocused,
            captureChord = captureChord,
            captureKey = captureKey,
            captureError = captureError,
        )
    }
}
