/*
 * Composes the app shell's overlays inside a BoxScope: the image source picker, image preview and
 * gallery overlays, login dialog, feature search, two exit confirmations, the version update
 * dialog and the message host. Each overlay's visibility and content are read from AppShellState
 * on every recomposition. User choices go back through AppShellCoordinator methods or
 * ImageSourceSelectionCoordinator, and the host keeps no state of its own. Children are emitted in
 * a fixed order, ending with the message host pinned to the top centre.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.appshell.AppDependencies
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.appshell.AppShellState
import com.ixlatia.txgj.pc.core.feature.FeatureCatalog
import com.ixlatia.txgj.pc.core.settings.AppUpdatePhase
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePickerLocation
import com.ixlatia.txgj.pc.feature.image.workbench.sourcePickerPresentation
import com.ixlatia.txgj.pc.feature.mine.LoginDialogHost
import com.ixlatia.txgj.pc.feature.mine.LoginDialogHostState
import com.ixlatia.txgj.pc.ui.components.AppDialog
import com.ixlatia.txgj.pc.ui.components.AppMessageHost
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayHost
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.ImageSourcePickerDialog
import com.ixlatia.txgj.pc.ui.feature.presentation
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.awt.Window

/**
 * Must be called inside a Box, because the message host uses BoxScope's align. The shared modifier
 * goes to the overlay host, the login dialog and the search overlay, but not to the message host,
 * which builds its own.
 */
@Composable
internal fun BoxScope.AppShellOverlayHost(
    state: AppShellState,
    shellCoordinator: AppShellCoordinator,
    sourceSelectionCoordinator: ImageSourceSelectionCoordinator,
    overlayState: AppOverlayState,
    loginDialogHostState: LoginDialogHostState,
    dependencies: AppDependencies,
    messageHostState: AppMessageHostState,
    parentWindow: Window,
    versionUpdateContent: @Composable () -> Unit,
    versionUpdateActions: @Composable () -> Unit,
    onConfirmExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A non-null request alone puts the picker into composition, while whether it shows comes
    // separately from sourcePickerVisible. Clearing the request removes the dialog entirely.
    val pickerRequest = state.sourcePickerRequest
    if (pickerRequest != null) {
        val feature = pickerRequest.feature
        val sourcePolicy = feature.imageSourcePolicy()
        // Titles, descriptions and the availability notice come from the feature's own image
        // source policy, with FeatureEntry given as the location.
        val presentation = sourcePolicy.sourcePickerPresentation(
            feature = feature,
            location = ImageWorkbenchSourcePickerLocation.FeatureEntry,
        )
        // The file and folder choices both open the resource manager for the same feature and
        // differ only in the selection mode. The folder choice is enabled only when
        // resourceFolderSelectionAvailable allows it for that feature.
        ImageSourcePickerDialog(
            visible = state.sourcePickerVisible,
            featureTitle = feature.presentation.displayName,
            fileTitle = presentation.fileTitle,
            fileDescription = presentation.fileDescription,
            folderDescription = presentation.folderDescription,
            availabilityNotice = presentation.availabilityNotice,
            unavailableSourceTitle = presentation.unavailableSourceTitle,
            unavailableSourceDescription = presentation.unavailableSourceDescription,
            canSelectFolders = resourceFolderSelectionAvailable(feature),
            onDismiss = shellCoordinator::hideImageSourcePicker,
            onSelectFiles = {
                sourceSelectionCoordinator.showResourceManager(
                    feature = feature,
                    mode = resourceFileSelectionMode(feature),
                )
            },
            onSelectFolder = {
                sourceSelectionCoordinator.showResourceManager(
                    feature = feature,
                    mode = resourceFolderSelectionMode(feature),
                )
            },
        )
    }

    AppOverlayHost(
        state = overlayState,
        parentWindow = parentWindow,
        modifier = modifier,
        imagePreview = ComposableSingletonsAppShellOverlayHost.imagePreviewOverlay,
        imageGallery = ComposableSingletonsAppShellOverlayHost.imageGalleryOverlay,
    )

    LoginDialogHost(
        state = loginDialogHostState,
        loginService = dependencies.loginService,
        modifier = modifier,
    )

    // The feature currently open in the workbench is not offered again in search.
    val searchFeatures = (FeatureCatalog.localFeatures + FeatureCatalog.homeAiFeatures)
        .filter { it != state.workbenchSession?.feature }
    val recordService = dependencies.recordService
    // A chosen feature, record or settings menu first closes the search overlay and only then acts
    // on the choice.
    SearchOverlay(
        visible = state.searchOverlayVisible,
        query = state.searchQuery,
        onQueryChange = shellCoordinator::updateSearchQuery,
        features = searchFeatures,
        recordService = recordService,
        onFeatureSelected = { feature ->
            shellCoordinator.closeSearchOverlay()
            if (shellCoordinator.state.workbenchSession?.feature != feature) {
                // The check reads shellCoordinator.state when the click happens rather than the
                // state captured by this composition. Picking the feature already open in the
                // workbench therefore only closes search.
                sourceSelectionCoordinator.handleImageSourceRequest(feature, null)
            }
        },
        onRecordSelected = { recordId ->
            shellCoordinator.closeSearchOverlay()
            shellCoordinator.openRecord(recordId)
        },
        onSettingsSelected = { menu ->
            shellCoordinator.closeSearchOverlay()
            shellCoordinator.openSettingsMenu(menu)
        },
        onDismiss = shellCoordinator::closeSearchOverlay,
        modifier = modifier,
    )

    // Confirming closes the workbench, while dismissing only hides this confirmation and leaves
    // the workbench as it is.
    AppDialog(
        visible = state.workbenchExitConfirmVisible,
        title = "退出当前处理？",
        message = "当前任务仍在处理或保存。返回后会取消任务，已写入的部分文件可能会保留。",
        confirmText = "退出并取消",
        dismissText = "继续等待",
        onConfirm = shellCoordinator::closeWorkbench,
        onDismiss = shellCoordinator::dismissWorkbenchExitConfirmation,
    )

    // Confirming clears the confirmation flag before handing the exit to onConfirmExit, so the
    // flag is reset even though the caller performs the exit.
    AppDialog(
        visible = state.applicationExitConfirmVisible,
        title = "退出应用？",
        message = "当前任务仍在处理或保存。退出应用会取消任务，已写入的部分文件可能会保留。",
        confirmText = "退出应用",
        dismissText = "继续等待",
        onConfirm = {
            shellCoordinator.dismissApplicationExitConfirmation()
            onConfirmExit()
        },
        onDismiss = shellCoordinator::dismissApplicationExitConfirmation,
    )

    val latest = state.latestVersionInfo
    // A missing latestVersionInfo counts as not forced. For example, null info gives null == true,
    // which is false.
    val forceUpdate = latest?.isForceUpdate == true
    // A forced update shows the dialog whatever updateDialogVisible says. Dismiss requests still
    // go to dismissUpdateDetails.
    if (forceUpdate || state.updateDialogVisible) {
        AlertDialog(
            onDismissRequest = shellCoordinator::dismissUpdateDetails,
            title = {
                Text(if (forceUpdate) "需要更新后继续使用" else "版本更新")
            },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = txgjPcTokens().layout.dialogHeight)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(txgjPcTokens().layout.sectionGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    versionUpdateContent()
                    // The restart hint appears only for a forced update that is already ready.
                    if (forceUpdate && state.updateReady) {
                        Text(
                            text = "重启后即可继续使用。",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
            confirmButton = {
                versionUpdateActions()
            },
            dismissButton = {
                if (forceUpdate) {
                    // When the update is forced, the dismiss slot offers only quitting the
                    // application instead of closing the dialog.
                    TextButton(onClick = onConfirmExit) {
                        Text("退出应用")
                    }
                } else {
                    // The button is disabled only while the phase is Installing. A null progress
                    // gives a null phase, so the button stays enabled before any download starts.
                    val progress = state.updateProgress
                    TextButton(
                        onClick = shellCoordinator::dismissUpdateDetails,
                        enabled = progress?.phase != AppUpdatePhase.Installing,
                    ) {
                        // Any non-null progress, whatever its phase, relabels the button from
                        // later to background download. The action is still dismissUpdateDetails.
                        Text(if (state.updateProgress != null) "后台下载" else "稍后")
                    }
                }
            },
        )
    }

    // Aligned to the top centre of the enclosing box, 24 dp below its top edge.
    AppMessageHost(
        state = messageHostState,
        modifier = Modifier.align(Alignment.TopCenter).padding(top = 24.dp),
    )
}
