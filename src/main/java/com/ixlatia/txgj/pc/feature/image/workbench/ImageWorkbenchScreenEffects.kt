/*
 * Ties the image workbench's side work to the Compose lifecycle. Keyed effects reload the selected
 * image, push normalized sources and the crop frame spec into the crop session, restore pending
 * deliveries, and cancel or prepare output when the session or selection changes. Workbench state
 * is the shared hub: effects dispatch intents into it and read back its selected file, active
 * sources, phase and completion. The busy flag is reported after each successful composition and
 * reset to false on leaving, and the output coordinator is disposed when it is replaced or leaves
 * composition.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.foundation.image.contentVersion

import java.io.File

@Composable
internal fun ImageWorkbenchScreenEffects(
    feature: AppFeature,
    session: SessionState,
    ownerUserId: Long,
    sourceFiles: List<File>,
    normalizedSources: ImageWorkbenchNormalizedSources,
    selectedSourceFile: File?,
    cropFrameSpec: ImageWorkbenchCropFrameSpec?,
    workbenchState: ImageWorkbenchState,
    cropSession: ImageWorkbenchCropSession,
    outputCoordinator: ImageWorkbenchOutputCoordinator,
    screenCoordinator: ImageWorkbenchScreenCoordinator,
    focusRequester: FocusRequester,
    onBusyChange: (Boolean) -> Unit,
    onOpenRecordDetail: (Long) -> Unit,
) {
    // Long-lived effects call these latest lambdas without restarting when the caller passes new
    // instances.
    val updatedOnBusyChange by rememberUpdatedState(onBusyChange)
    val updatedOnOpenRecordDetail by rememberUpdatedState(onOpenRecordDetail)

    // Reload the image whenever the selected file's content version changes.
    LaunchedEffect(selectedSourceFile?.contentVersion) {
        // Loading is dispatched first so the UI reflects progress while loadWorkbenchImageSource
        // suspends; a key change cancels this coroutine before the second dispatch.
        workbenchState.dispatch(
            ImageWorkbenchIntent.ImageLoadChanged(
                ImageWorkbenchImageLoadState.Loading,
            ),
        )
        workbenchState.dispatch(
            ImageWorkbenchIntent.ImageLoadChanged(
                loadWorkbenchImageSource(selectedSourceFile),
            ),
        )
    }
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    LaunchedEffect(sourceFiles, normalizedSources.notices) {
        screenCoordinator.showSourceNotices(normalizedSources.notices)
    }
    LaunchedEffect(cropSession, cropFrameSpec) {
        cropSession.applyCropFrameSpec(cropFrameSpec)
    }
    LaunchedEffect(normalizedSources.files) {
        // The prior selection is read before replacement and handed to replaceSourceFiles, then
        // the crop session is synced from the resulting active files and selection, in that order.
        val selectedFile = workbenchState.selectedFile
        workbenchState.replaceSourceFiles(normalizedSources.files, selectedFile)
        cropSession.updateSourceFiles(workbenchState.activeSourceFiles)
        cropSession.selectFile(workbenchState.selectedFile)
    }
    LaunchedEffect(outputCoordinator, feature, ownerUserId) {
        // The crop session is resynced only when restorePendingDelivery returns true.
        if (outputCoordinator.restorePendingDelivery(ownerUserId)) {
            cropSession.updateSourceFiles(workbenchState.activeSourceFiles)
            cropSession.selectFile(workbenchState.selectedFile)
        }
    }
    // Cancel running output when the authenticated session changes.
    LaunchedEffect(
        outputCoordinator,
        session.currentUser?.userId,
        session.currentUser?.token,
        session.isLoggedIn,
        session.isAccountCancellationBlocked,
    ) {
        outputCoordinator.cancelOutputIfAuthenticatedSessionChanged()
    }
    DisposableEffect(outputCoordinator) {
        onDispose {
            outputCoordinator.dispose()
        }
    }
    SideEffect {
        // Runs after every successful recomposition, so the host always sees the current phase's
        // busy flag.
        updatedOnBusyChange(workbenchState.phase.isBusy)
    }
    DisposableEffect(Unit) {
        onDispose {
            // Clears the flag on leaving composition so the host does not keep a stale busy value.
            updatedOnBusyChange(false)
        }
    }
    // Only AI features open the cloud record detail after completion.
    val submittedCloudRecordId = workbenchState.completionState
        ?.result
        ?.recordId
        ?.takeIf {
            feature.isAiFeature
        }
    LaunchedEffect(
        submittedCloudRecordId,
        workbenchState.isExecutingFeature,
    ) {
        // Keying on isExecutingFeature defers opening: record id 42 while executing does nothing,
        // then the effect reruns when execution stops and opens 42.
        if (
            submittedCloudRecordId != null &&
            !workbenchState.isExecutingFeature
        ) {
            updatedOnOpenRecordDetail(submittedCloudRecordId)
        }
    }
    LaunchedEffect(outputCoordinator, workbenchState.selectedFile) {
        // Reruns whenever the coordinator instance or the selected file changes.
        outputCoordinator.prepareOutputSettings()
    }
}
