/*
 * Renders the self-update section of settings: the current version, a check button, progress
 * through the download, verify and install phases, status or error text, the primary action, and
 * collapsible release notes. Every visible piece is derived from the parameters passed in, and
 * user intent goes back out through onCheck, onInstall and onCancelDownload. A non-null progress
 * replaces the message block, so progress and messages never appear together.
 * AppVersionUpdateActions picks the action button and is placed only outside dialog mode; with
 * inDialog set, the outer padding, header row and actions are dropped, and a recheck button may
 * appear at the bottom instead.
 */
package com.ixlatia.txgj.pc.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.ixlatia.txgj.pc.core.network.AppUpdateMethod
import com.ixlatia.txgj.pc.core.network.VersionInfo
import com.ixlatia.txgj.pc.core.settings.AppUpdatePhase
import com.ixlatia.txgj.pc.core.settings.AppUpdateProgress
import com.ixlatia.txgj.pc.core.settings.AppVersionUpdateAvailability
import com.ixlatia.txgj.pc.core.settings.SettingsService
import com.ixlatia.txgj.pc.core.settings.updateAvailability
import com.ixlatia.txgj.pc.core.settings.updateDisplayName
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun AppVersionUpdatePanel(
    versionInfo: VersionInfo?,
    ready: Boolean,
    checking: Boolean,
    checkMessage: String?,
    checkFailed: Boolean,
    progress: AppUpdateProgress?,
    errorMessage: String?,
    statusMessage: String?,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
    onCancelDownload: () -> Unit,
    inDialog: Boolean = false,
) {
    val layout = txgjPcTokens().layout
    val colors = MaterialTheme.colorScheme
    // Keyed on versionCode, so the notes collapse again whenever a different version (or null)
    // arrives, while a toggle survives ordinary recomposition.
    var showNotes by remember(versionInfo?.versionCode) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (inDialog) Modifier else Modifier.padding(layout.sectionGap)),
        verticalArrangement = Arrangement.spacedBy(layout.featureCardVerticalPadding),
    ) {
        if (!inDialog) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "当前版本 v${SettingsService.currentVersionName}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The header check button appears only when no update is known or an error is
                // present; during a check it stays visible but disabled, with a changed label.
                if (versionInfo == null || errorMessage != null) {
                    TextButton(onClick = onCheck, enabled = !checking) {
                        Text(if (checking) "检查中…" else "检查更新")
                    }
                }
            }
        }

        if (progress != null) {
            // Download fraction is only known while downloading with a positive total size.
            val fraction = if (progress.phase == AppUpdatePhase.Downloading) {
                // Example: 3 MB of 12 MB gives 0.25, shown as 25%; coerceIn clamps downloadedBytes
                // above totalBytes to 1.0, and a null or zero total leaves the fraction null.
                progress.totalBytes?.takeIf { it > 0L }?.let { total ->
                    (progress.downloadedBytes.toDouble() / total).coerceIn(0.0, 1.0).toFloat()
                }
            } else {
                null
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The phase label is a polite live region, so screen readers announce phase
                // changes; the when is exhaustive over AppUpdatePhase, so a new phase needs a
                // label here.
                Text(
                    text = when (progress.phase) {
                        AppUpdatePhase.Downloading -> "正在下载更新"
                        AppUpdatePhase.Verifying -> "正在准备更新…"
                        AppUpdatePhase.Installing -> "正在重启更新…"
                        AppUpdatePhase.OpeningExternalPage -> "正在打开下载页面…"
                    },
                    modifier = Modifier
                        .weight(1f)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (fraction != null) {
                    Text(
                        "${(fraction * 100).toInt()}%",
                        style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                    )
                }
            }
            // Without a fraction the bar is indeterminate, which covers Verifying, Installing,
            // OpeningExternalPage and downloads whose size is unknown.
            if (fraction != null) {
                LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        } else {
            // Priority is errorMessage, then ready, then statusMessage, then the found version,
            // then checkMessage; if the chosen value is null, no text is drawn.
            val message = errorMessage
                ?: when {
                    ready -> "更新已下载，重启后生效。"
                    statusMessage != null -> statusMessage
                    versionInfo != null -> "发现新版本 ${versionInfo.updateDisplayName}"
                    else -> checkMessage
                }
            if (message != null) {
                Text(
                    text = message,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (errorMessage != null || (versionInfo == null && checkFailed)) {
                        colors.error
                    } else {
                        colors.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Shown only while an update is known, not yet downloaded and error-free; Browser and
            // AppStore get the external-page hint, any other method the restart hint.
            if (versionInfo != null && !ready && errorMessage == null) {
                val hint = when (versionInfo.updateMethod) {
                    AppUpdateMethod.Browser, AppUpdateMethod.AppStore -> "请在打开的页面完成更新。"
                    else -> "下载完成后，重启生效。"
                }
                Text(
                    text = hint,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        if (!inDialog) {
            AppVersionUpdateActions(
                versionInfo = versionInfo,
                ready = ready,
                checking = checking,
                progress = progress,
                errorMessage = errorMessage,
                onInstall = onInstall,
                onCancelDownload = onCancelDownload,
            )
        }

        // Notes are hidden during any progress phase and once the update is ready; isNullOrBlank
        // smart-casts updateDescription to non-null for the trim call.
        if (progress == null && !ready) {
            val updateDescription = versionInfo?.updateDescription
            if (!updateDescription.isNullOrBlank()) {
                TextButton(onClick = { showNotes = !showNotes }) {
                    Text(if (showNotes) "收起更新内容" else "更新内容")
                }
                if (showNotes) {
                    Text(
                        text = updateDescription.trim(),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // In dialog mode this recheck button stands in for the header one, shown for forced
        // updates or after an error, but never while progress is present.
        if (inDialog && ((versionInfo?.isForceUpdate == true) || errorMessage != null) && progress == null) {
            TextButton(onClick = onCheck, enabled = !checking) {
                Text(if (checking) "检查中…" else "重新检查")
            }
        }
    }
}

/**
 * Chooses at most one control: nothing without a version, a cancel button while downloading,
 * nothing during other progress phases, otherwise a primary button calling onInstall.
 */
@Composable
fun AppVersionUpdateActions(
    versionInfo: VersionInfo?,
    ready: Boolean,
    checking: Boolean,
    progress: AppUpdateProgress?,
    errorMessage: String?,
    onInstall: () -> Unit,
    onCancelDownload: () -> Unit,
) {
    if (versionInfo == null) return
    val version = versionInfo
    when {
        progress?.phase == AppUpdatePhase.Downloading -> {
            TextButton(
                onClick = onCancelDownload,
                content = { Text("取消下载") },
            )
        }
        progress != null -> Unit
        else -> {
            val primaryLabel = when {
                // Ready outranks update method, so a downloaded update always offers restart or
                // retry-install; Browser and AppStore labels ignore errorMessage, and only other
                // methods switch to re-download on error.
                ready -> if (errorMessage == null) "重启生效" else "重试安装"
                version.updateMethod == AppUpdateMethod.Browser -> "前往下载"
                version.updateMethod == AppUpdateMethod.AppStore -> "前往商店"
                errorMessage == null -> "更新"
                else -> "重新下载"
            }
            // Enabled only when not checking and either ready or updateAvailability is
            // Downloadable; any other availability disables the button but keeps its label.
            Button(
                onClick = onInstall,
                enabled = !checking && (ready || version.updateAvailability == AppVersionUpdateAvailability.Downloadable),
                content = { Text(primaryLabel) },
            )
        }
    }
}
