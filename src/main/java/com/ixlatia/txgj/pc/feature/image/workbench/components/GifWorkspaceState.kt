/*
 * Holds Compose-observed playback and selection state for a GIF workspace: a frame cursor, a
 * playing flag, a direction, the selected track file and a material edit mode. Every setter is
 * private, so changes go through the methods, and most of them stop playback before moving the
 * cursor or changing the selection. The source file list is passed in on each call rather than
 * stored, and the cursor is clamped to that list's bounds. advancePreview hands stepping to
 * nextGifPreviewFrame and keeps both the index and the direction it returns.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixlatia.txgj.pc.feature.image.workbench.indexOfWorkbenchFile
import java.io.File

internal class GifWorkspaceState {
    var frameCursor by mutableIntStateOf(0)
        private set
    var playing by mutableStateOf(false)
        private set
    var playbackDirection by mutableIntStateOf(1)
        private set
    var activeTrackFile by mutableStateOf<File?>(null)
        private set
    var materialEditMode by mutableStateOf<ImageWorkbenchGifMaterialEditMode?>(null)
        private set

    fun frameIndex(
        sourceFiles: List<File>,
        previewVisible: Boolean
    ): Int {
        // With an empty list lastIndex is -1, so coerceAtLeast(0) keeps the range at 0..0 instead
        // of throwing; a hidden preview always reads frame 0.
        return if (previewVisible) frameCursor.coerceIn(0, sourceFiles.lastIndex.coerceAtLeast(0)) else 0
    }

    fun activeFile(sourceFiles: List<File>): File? {
        val activeFile = activeTrackFile ?: return null
        // A remembered file that is no longer in the list yields null here, but the stored
        // reference stays until clearMissingActiveFile runs.
        return activeFile.takeIf { sourceFiles.indexOfWorkbenchFile(it) >= 0 }
    }

    fun synchronizePreview(previewEnabled: Boolean, sourceFiles: List<File>) {
        if (!previewEnabled) {
            playing = false
            playbackDirection = 1
        }
        frameCursor = frameCursor.coerceIn(0, sourceFiles.lastIndex.coerceAtLeast(0))
    }

    fun togglePreview(previewEnabled: Boolean) {
        if (!previewEnabled) return
        playing = !playing
    }

    fun clearMaterialActivation() {
        activeTrackFile = null
        materialEditMode = null
        playing = false
    }

    fun enterMaterialEditMode(mode: ImageWorkbenchGifMaterialEditMode) {
        playing = false
        materialEditMode = mode
    }

    fun clearMissingActiveFile() {
        activeTrackFile = null
        materialEditMode = null
    }

    fun selectTrackFile(file: File, sourceFiles: List<File>) {
        playing = false
        sourceFiles.indexOfWorkbenchFile(file)
            .takeIf { it >= 0 }
            ?.let { frameCursor = it }
        activeTrackFile = file
        materialEditMode = null
    }

    fun selectPreviewFrame(index: Int, sourceFiles: List<File>) {
        if (sourceFiles.isEmpty()) return
        playing = false
        playbackDirection = 1
        frameCursor = index.coerceIn(0, sourceFiles.lastIndex)
    }

    fun moveActiveFileTo(index: Int, sourceFiles: List<File>) {
        if (sourceFiles.isEmpty()) return
        playing = false
        playbackDirection = 1
        frameCursor = index.coerceIn(0, sourceFiles.lastIndex)
    }

    fun stopPreview() {
        playing = false
    }

    fun advancePreview(frameCount: Int, playbackMode: String) {
        // Requires frameCount of at least 1: at 0 the range becomes 0..-1, which coerceIn rejects
        // by throwing.
        val frame = nextGifPreviewFrame(
            currentIndex = frameCursor.coerceIn(0, frameCount - 1),
            frameCount = frameCount,
            playbackMode = playbackMode,
            direction = playbackDirection
        )
        playbackDirection = frame.direction
        frameCursor = frame.index
    }
}
