/*
 * Bundles an editor extension context, its image result, a private record id and a workbench
 * session guard into one value.
 */
package com.ixlatia.txgj.pc.feature.editor

import com.ixlatia.txgj.editor.EditorExtensionContext
import com.ixlatia.txgj.editor.EditorExtensionResult
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSessionGuard

internal data class EditorAiPreparedResult(
    val context: EditorExtensionContext,
    val result: EditorExtensionResult.Image,
    private val recordId: Long,
    val sessionGuard: ImageWorkbenchSessionGuard,
)
