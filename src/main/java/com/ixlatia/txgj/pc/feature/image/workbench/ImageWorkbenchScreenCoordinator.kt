package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.ixlatia.txgj.pc.ui.components.AppMessageType

/**
 * This when has no else branch, so adding a notice level fails compilation here until it is
 * mapped.
 */
internal fun ImageWorkbenchNoticeLevel.toMessageType(): AppMessageType {
    return when (this) {
        ImageWorkbenchNoticeLevel.Success -> AppMessageType.Success
        ImageWorkbenchNoticeLevel.Warning -> AppMessageType.Warning
        ImageWorkbenchNoticeLevel.Error -> AppMessageType.Error
    }
}

// 无修饰键的空格键抬起视为 GIF 预览快捷键。
private fun KeyEvent.isGifPreviewSpaceShortcut(): Boolean {
    // Only key up fires, so a held spacebar's repeated key-down events do not retrigger the
    // preview.
    return type == KeyEventType.KeyUp &&
            key == Key.Spacebar &&
            !isCtrlPressed &&
            !isMetaPressed &&
            !isAltPressed
}

/**
 * Moves the selection by offset, clamped to the list ends, and returns false when the selection
 * does not change. For example, index 0 with offset -1 clamps to 0, so it returns false.
 */
internal fun ImageWorkbenchActions.selectAdjacentSource(
    context: ImageWorkbenchContext,
    offset: Int,
): Boolean {
    val currentFile = context.selectedFile ?: return false
    val currentIndex = indexOfWorkbenchFile(context.sourceFiles, currentFile)
    // The selected file may not be in the source list.
    if (currentIndex < 0) return false
    // The list is non-empty here because the current file was found, so 0..lastIndex is a valid
    // range.
    val nextIndex = (currentIndex + offset).coerceIn(0, context.sourceFiles.lastIndex)
    if (nextIndex == currentIndex) return false
    onSelectFile(context.sourceFiles[nextIndex])
    return true
}
