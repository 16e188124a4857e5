/*
 * Renders the records page. It checks the session first: a restoring spinner or a login prompt
 * each end composition early. Otherwise it collects records, captures an authenticated session
 * lease, and builds remembered UI state plus a derived model that feed a list pane and a detail
 * pane. Width breakpoints choose between one pane at a time (Compact) and side-by-side panes
 * (Medium, Wide). Deletions, save-directory prompts and file renames go through the helpers at the
 * end of the file, which launch work or re-check the lease before touching records.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.session.AuthenticatedSessionLease
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.feature.mine.LocalLoginDialogHost
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppSessionRestoringState
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import com.ixlatia.txgj.pc.ui.components.SaveLocationConfirmationState
import com.ixlatia.txgj.pc.ui.components.rememberSaveLocationConfirmation
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

/**
 * Selection is hoisted: the caller owns selectedRecordId, and this screen only reports changes
 * through onSelectedRecordIdChange. Because of the early returns below, everything remembered
 * after the login gate leaves composition while the user is logged out and is created fresh after
 * login.
 */
@Composable
internal fun RecordsScreen(
    recordService: RecordService,
    appPreferences: AppPreferences,
    sessionService: SessionService,
    cloudImageTaskGateway: CloudImageTaskGateway,
    fileTransferGateway: FileTransferGateway,
    selectedRecordId: Long?,
    onSelectedRecordIdChange: (Long?) -> Unit
) {
    // Collecting the session as State means every session change recomposes and re-runs the two
    // gates below.
    val session by sessionService.observeSession().collectAsState()
    val loginDialogHostState = LocalLoginDialogHost.current

    // Restoring is tested before logged-in, so a session that is still being restored shows the
    // spinner rather than a login prompt that may not be needed.
    if (session.isRestoring) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            AppSessionRestoringState()
        }
        // Returning here means nothing below composes, so records are not collected and no effects
        // run while the session is restoring.
        return
    }

    if (!session.isLoggedIn) {
        // The button only opens the shared login dialog; once the session flow reports a login,
        // recomposition passes this gate.
        RecordsLoginPlaceholder(
            onLoginClick = { loginDialogHostState.show() },
            modifier = Modifier.fillMaxSize()
        )
        return
    }

    val records by recordService.observeRecords().collectAsState()
    // The lease is captured on every recomposition and handed to the state, the effects and each
    // callback below. They later check it with isAuthenticatedSessionLeaseCurrent, so work started
    // under one login cannot complete against another.
    val sessionLease = sessionService.captureAuthenticatedSessionLease()
    val uiState = rememberRecordsScreenState(sessionLease)
    // The model derives what the panes read from the same records snapshot: the display list, the
    // root count, the detail record and batch-item loading status.
    val uiModel = rememberRecordsScreenModel(records, selectedRecordId, uiState)
    val messageHostState = LocalAppMessageHost.current
    val appOverlay = LocalAppOverlay.current

    // Coroutines launched from this scope, such as record deletion, are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val tokens = txgjPcTokens()
    // Remembered together with preferences so the save-location prompt can reuse a remembered
    // directory between saves.
    val saveLocationConfirmation = rememberSaveLocationConfirmation(appPreferences)

    // The effects get the same records snapshot and lease that the panes use, so effects and UI
    // agree on which user and which records are current.
    RecordsScreenEffects(
        state = uiState,
        model = uiModel,
        recordsSnapshot = records,
        recordService = recordService,
        cloudImageTaskGateway = cloudImageTaskGateway,
        fileTransferGateway = fileTransferGateway,
        sessionService = sessionService,
        sessionLease = sessionLease,
        messageHostState = messageHostState
    )

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // The comparisons are strict. If the compact breakpoint is 700 and the wide one is 1100, a
        // width of 699 is Compact, 700 to 1099 is Medium, and 1100 or more is Wide.
        val layoutMode = when {
            maxWidth < tokens.layout.recordCompactBreakpoint -> RecordsLayoutMode.Compact
            maxWidth < tokens.layout.recordWideBreakpoint -> RecordsLayoutMode.Medium
            else -> RecordsLayoutMode.Wide
        }
        // Compact also gets the narrow width here, but it never applies it, because in Compact the
        // list fills the screen.
        val listPaneWidth = if (layoutMode == RecordsLayoutMode.Wide) {
            tokens.layout.recordListPaneWidth
        } else {
            tokens.layout.recordCompactListPaneWidth
        }
        // One lambda serves both layouts so the list is configured the same way and only its
        // modifier differs. In Compact it highlights the raw hoisted id; otherwise it uses the
        // model's list selection. Its compact flag is true only for Medium.
        val listPaneContent = @Composable { paneModifier: Modifier ->
            RecordListPane(
                records = uiModel.displayRecords,
                totalRecordCount = uiModel.rootRecordCount,
                hasAnyRecords = uiModel.rootRecordCount > 0,
                searchQuery = uiState.searchQuery,
                selectedRecordId = if (layoutMode == RecordsLayoutMode.Compact) selectedRecordId else uiModel.selectedListRecordId,
                onRecordSelected = { record -> onSelectedRecordIdChange(record.id) },
                canLoadMore = uiModel.canLoadMore,
                onLoadMore = uiState::loadMore,
                onDeleteSelectedRecords = { ids ->
                    deleteRecords(
                        scope = scope,
                        recordService = recordService,
                        records = records,
                        deletingIds = ids,
                        selectedRecordId = selectedRecordId,
                        successMessage = "已删除 ${ids.size} 条记录",
                        messageHostState = messageHostState,
                        onSelectedRecordIdChange = onSelectedRecordIdChange
                    )
                },
                compact = layoutMode == RecordsLayoutMode.Medium,
                modifier = paneModifier
            )
        }

        // Compact shows one pane at a time. The detail pane appears only when an id is selected
        // and the model resolves it through selectedRecordInSearch. If that gives null, the list
        // shows again while the hoisted id stays set.
        if (layoutMode == RecordsLayoutMode.Compact) {
            val compactSelectedRecord = if (selectedRecordId != null) {
                uiModel.selectedRecordInSearch
            } else {
                null
            }
            if (compactSelectedRecord != null) {
                // This detail pane is the only one given onBack; clearing the selection returns
                // Compact to the list.
                RecordDetailPane(
                    record = compactSelectedRecord,
                    batchItems = uiModel.visibleBatchItems,
                    batchItemsLoading = uiModel.visibleBatchItemsLoading,
                    batchItemsLoadError = uiModel.visibleBatchItemsLoadError,
                    onRetryBatchItems = uiState::retryBatchItems,
                    cloudResultFailedRecordIds = uiState.cloudResultFailedRecordIds,
                    cloudRepairGeneration = uiState.cloudRepairGeneration,
                    onRetryCloudResults = uiState::retryCloudResults,
                    onBack = { onSelectedRecordIdChange(null) },
                    onDeleteRequested = { uiState.requestDeletion(compactSelectedRecord) },
                    onConfirmSaveDirectory = { selected, writable ->
                        confirmSaveDirectory(
                            sessionLease = sessionLease,
                            sessionService = sessionService,
                            saveLocation = saveLocationConfirmation,
                            selected = selected,
                            writable = writable
                        )
                    },
                    onResultSavedToLocal = { record, savedPath ->
                        saveRecordPath(recordService = recordService, record = record, savedPath = savedPath)
                    },
                    onResultFileRenamed = { from, to ->
                        renameResultReferences(
                            sessionLease = sessionLease,
                            sessionService = sessionService,
                            recordService = recordService,
                            from = from,
                            to = to
                        )
                    },
                    onPreviewImage = appOverlay::showImagePreview,
                    onPreviewImages = appOverlay::showImageGallery,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Reached with no selection, or when the selected record cannot be resolved.
                listPaneContent(Modifier.fillMaxSize())
            }
        } else {
            // The list has a fixed width, the divider is thin, and the detail pane takes the rest
            // of the width through weight(1f).
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.recordPaneGap)
            ) {
                listPaneContent(Modifier.width(listPaneWidth).fillMaxHeight())

                // A plain coloured Box draws the divider, using the outline colour at the
                // weak-border alpha so it stays faint.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(tokens.layout.recordPaneDividerWidth)
                        .background(
                            MaterialTheme.colorScheme.outlineVariant.copy(
                                alpha = tokens.state.weakBorderAlpha
                            )
                        )
                )

                // Read into a local value so the null check smart-casts it, and the delete lambda
                // captures this exact record rather than re-reading the model later.
                val detailRecord = uiModel.detailRecord
                // Side-by-side layouts keep a detail column even with no record to show, so the
                // list width does not jump when a selection appears or is cleared.
                if (detailRecord == null) {
                    EmptyRecordDetailPane(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                } else {
                    RecordDetailPane(
                        record = detailRecord,
                        batchItems = uiModel.visibleBatchItems,
                        batchItemsLoading = uiModel.visibleBatchItemsLoading,
                        batchItemsLoadError = uiModel.visibleBatchItemsLoadError,
                        onRetryBatchItems = uiState::retryBatchItems,
                        cloudResultFailedRecordIds = uiState.cloudResultFailedRecordIds,
                        cloudRepairGeneration = uiState.cloudRepairGeneration,
                        onRetryCloudResults = uiState::retryCloudResults,
                        onDeleteRequested = { uiState.requestDeletion(detailRecord) },
                        onConfirmSaveDirectory = { selected, writable ->
                            confirmSaveDirectory(
                                sessionLease = sessionLease,
                                sessionService = sessionService,
                                saveLocation = saveLocationConfirmation,
                                selected = selected,
                                writable = writable
                            )
                        },
                        onResultSavedToLocal = { record, savedPath ->
                            saveRecordPath(recordService = recordService, record = record, savedPath = savedPath)
                        },
                        onResultFileRenamed = { from, to ->
                            renameResultReferences(
                                sessionLease = sessionLease,
                                sessionService = sessionService,
                                recordService = recordService,
                                from = from,
                                to = to
                            )
                        },
                        onPreviewImage = appOverlay::showImagePreview,
                        onPreviewImages = appOverlay::showImageGallery,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            }
        }
    }

    // Composed after the layout so the dialog draws above both panes. Either detail pane sets
    // recordPendingDeletion through requestDeletion. On confirm, the request is cleared first so
    // the dialog closes, then a single id is deleted, with a separate message for batch records.
    uiState.recordPendingDeletion?.let { record ->
        DeleteRecordDialog(
            record = record,
            onDismiss = uiState::clearDeletionRequest,
            onConfirm = {
                uiState.clearDeletionRequest()
                deleteRecords(
                    scope = scope,
                    recordService = recordService,
                    records = records,
                    deletingIds = listOf(record.id),
                    selectedRecordId = selectedRecordId,
                    successMessage = if (record.kind == RecordKind.Batch) "批次记录已删除" else "记录已删除",
                    messageHostState = messageHostState,
                    onSelectedRecordIdChange = onSelectedRecordIdChange
                )
            }
        )
    }
}

/**
 * Centres a capped-width column and makes it scroll, so the icon, title and button stay reachable
 * in short windows.
 */
@Composable
private fun RecordsLoginPlaceholder(
    onLoginClick: () -> Unit,
    modifier: Modifier
) {
    // Bottom padding uses pageBottomPadding instead of pagePadding, so the box is not evenly inset
    // on all sides.
    val layout = txgjPcTokens().layout
    Box(
        modifier = modifier.padding(
            start = layout.pagePadding,
            top = layout.pagePadding,
            end = layout.pagePadding,
            bottom = layout.pageBottomPadding
        ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = layout.loginContentWidth)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(layout.sectionGap),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative, so it has no content description. The title below is marked
            // as a heading for screen readers.
            Icon(
                imageVector = Icons.Outlined.History,
                contentDescription = null,
                modifier = Modifier.size(layout.dialogEntryIconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = "登录后查看记录",
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )
            Button(onClick = onLoginClick) {
                Text("登录")
            }
        }
    }
}

/**
 * A non-suspending wrapper shared by multi-select delete and the confirm dialog. It starts
 * deletion on the screen's scope and returns at once. It passes the records snapshot and selection
 * from the time of the call, plus a trailing callback that sets the selection to null.
 */
private fun deleteRecords(
    scope: CoroutineScope,
    recordService: RecordService,
    records: List<ProcessingRecord>,
    deletingIds: Collection<Long>,
    selectedRecordId: Long?,
    successMessage: String,
    messageHostState: AppMessageHostState,
    onSelectedRecordIdChange: (Long?) -> Unit
) {
    scope.launchRecordDeletion(
        recordService = recordService,
        recordsSnapshot = records,
        ids = deletingIds,
        selectedRecordId = selectedRecordId,
        successMessage = successMessage,
        messageHostState = messageHostState
    ) {
        onSelectedRecordIdChange(null)
    }
}

/**
 * Rewrites stored result-file references from one path to another for the lease owner only; it
 * throws rather than returning when the lease is missing or stale.
 */
internal suspend fun renameResultReferences(
    sessionLease: AuthenticatedSessionLease?,
    sessionService: SessionService,
    recordService: RecordService,
    from: Path,
    to: Path
) {
    // The same message is used for a missing lease and a stale lease, so a caller showing the
    // exception text tells the user to re-enter the page in both cases.
    val lease = checkNotNull(sessionLease) { "登录状态已变化，请重新进入记录页" }
    check(sessionService.isAuthenticatedSessionLeaseCurrent(lease)) { "登录状态已变化，请重新进入记录页" }
    // Passing the lease's owner id lets the record service limit the rewrite to that user's
    // records, even if another user has logged in since.
    recordService.renameResultFileReferences(
        source = from,
        target = to,
        expectedOwnerUserId = lease.ownerUserId
    )
}

/**
 * Returns the confirmed directory, or null when none was chosen. `selected` is the directory offered
 * first; `writable` set forces the prompt even when a remembered directory would be used. Throws
 * IllegalStateException when the lease is missing or stops being current before or after the prompt.
 */
internal suspend fun confirmSaveDirectory(
    sessionLease: AuthenticatedSessionLease?,
    sessionService: SessionService,
    saveLocation: SaveLocationConfirmationState,
    selected: File,
    writable: Boolean
): File? {
    // Both checks run before the prompt opens, so a stale lease never shows a directory chooser.
    val lease = checkNotNull(sessionLease) { "登录状态已变化，请重新进入记录页" }
    check(sessionService.isAuthenticatedSessionLeaseCurrent(lease)) { "登录状态已变化，请重新进入记录页" }
    // The elvis return ends a cancelled prompt with null before the second check, so cancelling
    // never throws, even if the session changed meanwhile.
    val confirmedDirectory = saveLocation.confirm(
        defaultDirectory = selected,
        forcePrompt = writable
    ) ?: return null
    // The session may have changed while the prompt was open.
    check(sessionService.isAuthenticatedSessionLeaseCurrent(lease)) { "登录状态已变化，请重新进入记录页" }
    // Reached only when the directory was confirmed and the same lease is still current after the
    // prompt closed.
    return confirmedDirectory
}
