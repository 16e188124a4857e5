/*
 * Renders one row of a lazy image track. For each index it takes the file, works out its status
 * and passes it to ImageWorkbenchTrackItem with cached select and remove actions. It follows the
 * Compose calling convention by hand: it folds change bits for scope and index, skips the row when
 * they report no change, and keeps the replace group and remembered slots in a fixed order.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext

import java.io.File

private class ImageWorkbenchTrackItemContent(
    private val items: List<File>,
    private val selectedIndex: Int,
    private val sourceFiles: List<File>,
    private val fileTrackMode: Boolean,
    private val selectionEnabled: Boolean,
    private val context: ImageWorkbenchContext,
    private val onSelectFile: (File) -> Unit,
    private val onRequestRemoveFile: (File) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Scope bits: if the caller left them unset, ask the composer and record 4 for changed or
        // 2 for unchanged.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // Index bits: 32 if the index changed, 16 if it did not.
        if ((changed and 0x30) == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // The row is skipped only when the masked bits equal 146 (2 + 16 + 128) and shouldExecute
        // agrees. Any change to scope or index runs the body.
        if (composer.shouldExecute((changed and 0x93) != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, changed, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val file = items[index]
            composer.startReplaceGroup(-1607573853)
            sourceInformation(
                composer,
                "CN(index,file)*195@10553L22,196@10620L29,184@9740L939:ImageWorkbenchImageTrack.kt#8b1909",
            )
            // Status is looked up only when results are not saved directly. The same flag turns
            // off showStatus below.
            val status = if (context.savesDirectlyAfterProcessing) {
                null
            } else {
                sourceStatus(context, file)
            }
            // Cached select action, rebuilt when the callback or file changes
            sourceInformationMarkerStart(composer, 1195093867, "CC(remember):ImageWorkbenchImageTrack.kt#9igjgp")
            // Works like remember: a new SelectFileAction is stored on first composition (slot is
            // Composer.Empty), or when the callback or the file instance changed. Otherwise the
            // cached action is reused, so the row gets a stable lambda.
            val selectInvalid = composer.changed(onSelectFile) or composer.changedInstance(file)
            val cachedSelect = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onSelect = if (!selectInvalid && cachedSelect !== Composer.Empty) {
                cachedSelect as () -> Unit
            } else {
                SelectFileAction(onSelectFile, file).also { composer.updateRememberedValue(it) }
            }
            sourceInformationMarkerEnd(composer)
            // Cached remove action, rebuilt when the callback or file changes
            sourceInformationMarkerStart(composer, 1195096018, "CC(remember):ImageWorkbenchImageTrack.kt#9igjgp")
            val removeInvalid = composer.changed(onRequestRemoveFile) or composer.changedInstance(file)
            val cachedRemove = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onRemove = if (!removeInvalid && cachedRemove !== Composer.Empty) {
                cachedRemove as () -> Unit
            } else {
                RemoveFileAction(onRequestRemoveFile, file).also { composer.updateRememberedValue(it) }
            }
            sourceInformationMarkerEnd(composer)
            ImageWorkbenchTrackItem(
                file = file,
                selected = index == selectedIndex,
                order = index + 1,
                selectedCount = sourceFiles.size,
                fileTrackMode = fileTrackMode,
                selectionEnabled = selectionEnabled,
                showStatus = !context.savesDirectlyAfterProcessing,
                status = status,
                onSelect = onSelect,
                onRemove = onRemove,
                composer = composer,
                changed = (changed and 0x7E) shr 6 and 0xE,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping must still advance past the group, or later slots would be read against the
            // wrong positions.
            composer.skipToGroupEnd()
        }
    }
}
