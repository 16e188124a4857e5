/*
 * Suspending entry point that passes the document list, the close-queue, dialog and working flags
 * and the busy callback straight to publishBusy, adding no logic of its own.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun publishBusyTask(
    onBusyChange: (Boolean) -> Unit,
    documents: SnapshotStateList<EditorDocument>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>,
) {
    publishBusy(
        onBusyChange = onBusyChange,
        documents = documents,
        closeQueueActive = closeQueueActive,
        localDialogActive = localDialogActive,
        working = working,
    )
}
