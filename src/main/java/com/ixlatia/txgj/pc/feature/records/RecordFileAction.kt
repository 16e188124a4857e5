/*
 * Enumerates the eight actions that can apply to one record file.
 */
package com.ixlatia.txgj.pc.feature.records

internal enum class RecordFileAction {
    Preview,
    PreviewOriginal,
    Reveal,
    CopyImage,
    SaveAs,
    CopyPath,
    Rename,
    Trash,
}
