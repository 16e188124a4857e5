/*
 * Shows metadata for the workbench's selected file and links copy requests through the session's
 * transient string map. The panel renders the file's load state. One effect publishes under
 * "exifInfoCopyAvailable" whether there are copyable rows. Another effect reacts to a value set
 * under "exifInfoCopyRequested": it copies a plain-text export to the clipboard, reports the
 * outcome through the app message host, and then clears the request.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageInfoLoadState
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchImageMetadataPanel
import com.ixlatia.txgj.pc.feature.image.workbench.components.toPlainTextExport
import com.ixlatia.txgj.pc.feature.image.workbench.components.rememberWorkbenchImageInfoLoadState
import com.ixlatia.txgj.pc.feature.image.workbench.components.WorkbenchImageInfo
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.copyTextToSystemClipboard

@Composable
internal fun ExifInfoImageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val messageHost = LocalAppMessageHost.current
    val file = context.selectedFile
    val loadState = rememberWorkbenchImageInfoLoadState(file)
    // Any change to this value relaunches the copy effect below, so a new request needs a value
    // different from the last one.
    val copyRequestId = state.transientValues["exifInfoCopyRequested"]

    ImageWorkbenchImageMetadataPanel(
        loadState = loadState,
        modifier = modifier.fillMaxWidth(),
    )

    LaunchedEffect(loadState, file?.absolutePath) {
        // Stored as the string "true" or "false". It is "false" while loading, on failure, or when
        // every row group is empty.
        state.transientValues["exifInfoCopyAvailable"] =
            (loadState as? ImageInfoLoadState.Ready)?.info?.hasDisplayableRows()?.toString() ?: "false"
    }

    LaunchedEffect(copyRequestId) {
        // A null value means no copy is pending, so the effect does nothing.
        val requestId = copyRequestId ?: return@LaunchedEffect
        try {
            val info = (loadState as? ImageInfoLoadState.Ready)?.info
            if (info == null || !info.hasDisplayableRows()) {
                messageHost.showMessage("没有可复制的信息", AppMessageType.Error)
                return@LaunchedEffect
            }
            val result = copyTextToSystemClipboard(info.toPlainTextExport())
            if (result.isSuccess) {
                messageHost.showMessage("已复制", AppMessageType.Success)
            } else {
                messageHost.showMessage("复制失败", AppMessageType.Error)
            }
        } finally {
            // The key is removed only if it still holds this request's value. This keeps a newer
            // request, set while this copy ran, from being cleared.
            if (state.transientValues["exifInfoCopyRequested"] == requestId) {
                state.transientValues.remove("exifInfoCopyRequested")
            }
        }
    }
}

/**
 * Returns false if basic and image rows are empty and every metadata section has no rows.
 */
private fun WorkbenchImageInfo.hasDisplayableRows(): Boolean {
    return basicRows.isNotEmpty() ||
        imageRows.isNotEmpty() ||
        metadataSections.any { it.rows.isNotEmpty() }
}
