/*
 * Shows a single status line for the system print flow, read from the session's transient
 * imagePrintStatus value. Known status codes map to fixed messages, and an ERROR: prefix makes the
 * trailing text an error. With no known status, it prompts for an image only when none is
 * selected.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
internal fun SystemImagePrintInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val rawStatus = state.transientValues["imagePrintStatus"]
    // For example "ERROR:no printer" gives "no printer", while an unprefixed value leaves error
    // null.
    val error = rawStatus?.takeIf { it.startsWith("ERROR:") }?.removePrefix("ERROR:")
    val status = error ?: when (rawStatus) {
        "OPENING" -> "正在打开系统打印面板"
        "COMPLETED" -> "打印任务已提交"
        "CANCELLED" -> "已取消打印"
        else -> if (context.selectedFile == null) "选择图片后打开系统打印面板" else null
    }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
    ) {
        // A null status renders an empty column, and the polite live region lets screen readers
        // announce changes without interrupting.
        status?.let {
            Text(
                text = it,
                color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}
