package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun readNativeBusy(nativeBusy: State<Boolean>) = nativeBusy.value

private fun readAccount(account: State<SessionState>) = account.value

private fun readWallet(wallet: State<WalletState>) = wallet.value

private var MutableState<Boolean>.working: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.pickerOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<EditorConfirmation?>.confirmation: EditorConfirmation?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<EditorCloseRequest>.closeRequest: EditorCloseRequest
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.closeQueueActive: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.localDialogActive: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.exportDialog: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Job?>.aiJob: Job?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<EditorDocument?>.aiOrigin: EditorDocument?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.aiStatus: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<EditorAiPreparedResult?>.preparedAi: EditorAiPreparedResult?
    get() = value
    set(value) {
        this.value = value
    }

private fun showError(scope: CoroutineScope, messages: AppMessageHostState, error: Throwable) {
    // A cancelled job, such as a stopped AI run, ends quietly instead of showing an error message.
    if (error is CancellationException) return
    // showMessage suspends, so it runs in a new coroutine and the caller returns at once.
    scope.launch {
        // Exceptions with a null message still show this generic failure text.
        messages.showMessage(error.message ?: "图片编辑操作失败", AppMessageType.Error)
    }
}

/**
 * True when the host's own flag is set or any open document's session is busy, not just the active
 * one.
 */
private fun isBusy(documents: SnapshotStateList<EditorDocument>, working: MutableState<Boolean>) =
    working.working || documents.any { it.session.busy.value }

// Reports busy while any work runs, the close queue is active or a local dialog is open.
private fun publishBusy(
    onBusyChange: (Boolean) -> Unit,
    documents: SnapshotStateList<EditorDocument>,
    closeQueueActive: MutableState<Boolean>,
    localDialogActive: MutableState<Boolean>,
    working: MutableState<Boolean>
) {
    onBusyChange(
        isBusy(documents, working) ||
            closeQueueActive.closeQueueActive ||
            localDialogActive.localDialogActive
    )
}

/**
 * Checks every open document, so an unconfirmed placement or transform in a background tab also
 * blocks.
 */
private fun hasPendingEdit(documents: SnapshotStateList<EditorDocument>) =
    documents.any { it.session.snapshot.value.pendingEdit != null }

private fun requireConfirmedEdit(
    scope: CoroutineScope,
    documents: SnapshotStateList<EditorDocument>,
    messages: AppMessageHostState
): Boolean {
    // Returns true when the action may go on; on false the warning is queued and the caller must
    // stop.
    if (!hasPendingEdit(documents)) return true
    scope.launch { messages.showMessage("请先确认或取消当前置入 / 变换。", AppMessageType.Warning) }
    return false
}

private fun requireClosedLocalDialog(
    scope: CoroutineScope,
    localDialogActive: MutableState<Boolean>,
    messages: AppMessageHostState
): Boolean {
    // Same contract as requireConfirmedEdit: false means an editor dialog is still open.
    if (!localDialogActive.localDialogActive) return true
    scope.launch { messages.showMessage("请先完成或取消当前编辑弹窗。", AppMessageType.Warning) }
    return false
}
