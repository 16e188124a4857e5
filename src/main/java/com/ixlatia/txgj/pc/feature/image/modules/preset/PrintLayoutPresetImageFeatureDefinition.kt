/*
 * Ties workbench focus actions to the preset session's print items, so focusing, unfocusing and
 * resetting act on the print item the session has focused. Each override first converts the
 * generic session with requirePresetImageFeatureSession.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.indexOfWorkbenchFile

import java.io.File

internal abstract class PrintLayoutPresetImageFeatureDefinition(
    spec: PresetImageFeatureSpec,
) : PresetImageFeatureDefinition(spec) {

    override fun hasFocusedWorkspaceImage(state: ImageFeatureSession, context: ImageWorkbenchContext): Boolean =
        state.requirePresetImageFeatureSession().focusedPrintItemPath() != null

    override fun focusWorkspaceImage(state: ImageFeatureSession, file: File) {
        val session = state.requirePresetImageFeatureSession()
        session.focusPrintItem(file)
    }

    override fun clearWorkspaceImageFocus(state: ImageFeatureSession) {
        state.requirePresetImageFeatureSession().clearPrintItemFocus()
    }

    override fun resetWorkspaceImage(state: ImageFeatureSession, context: ImageWorkbenchContext) {
        val session = state.requirePresetImageFeatureSession()
        val files = context.availableSourceFiles
        // Prefer the focused item's file; if its path matches no available file, or nothing is
        // focused, fall back to the workbench selection.
        val target = session.focusedPrintItemPath()?.let { path ->
            files.firstOrNull { it.absolutePath == path } ?: context.selectedFile
        } ?: context.selectedFile
        target?.let {
            // Any negative index from the lookup is clamped to 0, so resetPrintItem always gets a
            // non-negative position.
            val index = files.indexOfWorkbenchFile(it).coerceAtLeast(0)
            session.resetPrintItem(it, index, files.size)
        }
    }
}
