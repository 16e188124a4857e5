/*
 * Holds sizing constants for result previews, plus helpers that list gallery entries, extract an
 * entry's file and format elapsed milliseconds.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File

/** 单图预览的最小边长。 */
val ResultSinglePreviewMinSize: Dp = 120.dp

/** 单图预览图与说明文字之间的间距。 */
val ResultPreviewCaptionGap: Dp = 10.dp

/** PDF 模式页缩略图轨高度。 */
val ResultPdfPreviewTrackHeight: Dp = 82.dp

/** PDF 模式下单页宽度。 */
val ResultPdfTrackItemWidth: Dp = 340.dp

/** PDF 模式下单页高度。 */
val ResultPdfTrackItemHeight: Dp = 54.dp

/** PDF 模式下预览区最大可用宽度。 */
val ResultPdfPreviewMaxWidth: Dp = 560.dp

/** 若条目携带真实产出文件则返回之，否则返回 `null`。 */
val ImageWorkbenchResultGalleryEntry.fileOrNull: File?
    get() = when (this) {
        is ImageWorkbenchResultGalleryEntry.FileEntry -> file
        // Loading placeholders never carry a file.
        ImageWorkbenchResultGalleryEntry.LoadingEntry -> null
    }

/**
 * 于真实产出文件之后为每个待处理项附加一个
 * [ImageWorkbenchResultGalleryEntry.LoadingEntry]，
 * 使条目数量等于已落地数量与待处理数量之和。
 */
fun buildResultGalleryEntries(
    files: List<File>,
    pendingCount: Int
): List<ImageWorkbenchResultGalleryEntry> {
    require(pendingCount >= 0) { "pendingCount must not be negative" }
    // Capacity matches the final count: 3 files and 2 pending give 5 entries, files first in their
    // given order.
    return buildList(files.size + pendingCount) {
        files.forEach { add(ImageWorkbenchResultGalleryEntry.FileEntry(it)) }
        repeat(pendingCount) { add(ImageWorkbenchResultGalleryEntry.LoadingEntry) }
    }
}

/** 紧凑可读的耗时文本。 */
fun Long.formatResultDuration(): String = when {
    // Negative durations render as "--".
    this < 0L -> "--"
    this < 1_000L -> "${this}ms"
    else -> {
        val seconds = this / 1_000
        val millis = this % 1_000
        // At a minute or more, leftover milliseconds are dropped: 125_400 gives "2m 5s".
        when {
            // Only tenths are kept: 2_350 gives "2.3s", 2_050 gives "2.0s", 2_000 gives "2s".
            seconds < 60L -> if (millis == 0L) "${seconds}s" else "$seconds.${millis / 100}s"
            else -> "${seconds / 60}m ${seconds % 60}s"
        }
    }
}
