/*
 * Shows the status block for an image workbench run: a spinner or result icon with a headline, an
 * optional detail line, and a button that opens the saved record. Every value is derived from the
 * context on each recomposition. Busy comes from the phase or the executing flag, and while busy
 * the completion info is ignored for failure, icon and record decisions. The result kind only
 * picks the unit word in the count text. Headline and detail are chosen by ordered checks, so
 * earlier cases win.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchResultKind
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun ImageWorkbenchResultStatus(
    context: ImageWorkbenchContext,
    resultKind: ImageWorkbenchResultKind,
    onOpenRecordDetail: (Long) -> Unit,
    modifier: Modifier = Modifier,
    savingDirectly: Boolean = false
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val completionInfo = context.completionInfo
    val busy = context.phase.isBusy || context.isExecuting
    // Saving is true when busy and either direct saving was requested or the phase is busy without
    // execution; for example, phase busy, not executing and savingDirectly false still gives
    // "正在保存".
    val saving = busy && (savingDirectly || !context.isExecuting)
    // Forced to null while busy, so the record button only appears once the run is idle and has a
    // record id.
    val recordId = completionInfo?.recordId.takeUnless { busy }
    // Total failure needs idle state, an empty saved list and a positive failed count; null
    // completion info or a null saved list both give false.
    val failed = busy.not() && completionInfo?.savedFiles?.isEmpty() == true &&
        completionInfo.failedCount > 0
    // Unlike failed, this is also true for partial success, and null info counts as zero failures.
    val hasFailures = busy.not() && (completionInfo?.failedCount ?: 0) > 0
    val resultCount = completionInfo?.savedFiles?.size ?: 0
    // Print and ImageToPdf share the PDF unit; any kind not listed falls back to the image unit.
    val resultCountText = when (resultKind) {
        ImageWorkbenchResultKind.Print,
        ImageWorkbenchResultKind.ImageToPdf -> "$resultCount 个 PDF"

        ImageWorkbenchResultKind.Gif -> "$resultCount 个 GIF"
        ImageWorkbenchResultKind.TextExtract -> "$resultCount 条记录"
        else -> "$resultCount 张"
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Status changes are announced politely by accessibility services
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap)
        ) {
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(tokens.layout.navigationIconSize)
                )
            } else {
                // Any failure, including partial success, switches to the error icon and error
                // tint.
                Icon(
                    imageVector = if (hasFailures) {
                        Icons.Outlined.ErrorOutline
                    } else {
                        Icons.Outlined.CheckCircle
                    },
                    contentDescription = null,
                    modifier = Modifier.size(tokens.layout.navigationIconSize),
                    tint = if (hasFailures) colors.error else colors.primary
                )
            }
            // Order matters: saving is checked before busy and failed before saved, so a run with
            // no saved files never shows a saved headline, and savingDirectly with nothing saved
            // shows "尚未保存" even when some items failed.
            Text(
                text = when {
                    saving -> "正在保存"
                    busy -> "正在生成"
                    failed -> if (savingDirectly) "保存未完成" else "处理失败"
                    completionInfo?.isSavedToLocal == true -> "已保存 $resultCountText"
                    savingDirectly -> "尚未保存"
                    hasFailures -> "部分处理完成"
                    else -> "已生成 $resultCountText"
                },
                color = colors.onSurface,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium
            )
        }
        val detailText = when {
            busy -> {
                val progress = context.exportProgress
                // Without export progress the total falls back to the output count and completed
                // shows 0, so an output count of 5 reads "0 / 5 项"; a total of zero gives "请稍候".
                val total = progress?.totalCount ?: context.outputCount
                if (total > 0) {
                    "${progress?.completedCount ?: 0} / $total 项"
                } else {
                    "请稍候"
                }
            }

            failed -> "没有生成可用结果"
            completionInfo?.isSavedToLocal == true && hasFailures ->
                "已保存成功结果，未完成项目见下方明细"

            // A fully successful saved run shows no detail line, because a null text skips the
            // Text below.
            completionInfo?.isSavedToLocal == true -> null
            savingDirectly -> "结果已生成，可重新保存"
            else -> null
        }
        if (detailText != null) {
            Text(
                text = detailText,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        if (recordId != null) {
            // The lambda captures the smart-cast local, so the callback always receives a non-null
            // id.
            TextButton(
                onClick = { onOpenRecordDetail(recordId) }
            ) {
                Text(
                    text = "记录详情",
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(tokens.layout.navigationIconSize)
                )
            }
        }
    }
}
