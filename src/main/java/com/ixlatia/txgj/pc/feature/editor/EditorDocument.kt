/*
 * Holds one open editor document, made of its session, workspace state, display name and source
 * file, and saves recovery data for it in a directory the caller supplies. writeRecovery has the
 * session write its recovery image to <id>.psb. It then stores the name and source path in a
 * staging properties file, moves that file over <id>.properties, and remembers the revision it
 * wrote so an unchanged revision is skipped later. clearRecovery deletes both files and resets
 * that revision. One mutex guards both calls, so a write and a clear never interleave.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixlatia.txgj.editor.EditorSession
import com.ixlatia.txgj.editor.ui.EditorWorkspaceState
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EditorDocument(
    val id: String = UUID.randomUUID().toString(),
) {
    val session = EditorSession()
    val workspace = EditorWorkspaceState()
    var name by mutableStateOf("未命名")
    var source: File? = null
    /**
     * Volatile so a flag set on another thread is seen by the next writeRecovery, which then
     * writes nothing.
     */
    @Volatile var discarded = false
    private val recoveryMutex = Mutex()

    // Revision last written to the recovery file, -1 when none is on disk.
    private var recoveryRevision = -1L

    /**
     * The file name comes from the id, so documents sharing one directory each get their own pair
     * of files.
     */
    fun recoveryFile(directory: File): File = File(directory, "$id.psb")

    fun metadataFile(directory: File): File = File(directory, "$id.properties")

    suspend fun writeRecovery(directory: File) {
        recoveryMutex.withLock {
            val state = session.snapshot.value
            // While an edit is pending, dirtiness and revision come from the edit's base state,
            // not the live snapshot.
            val dirty = state.pendingEdit?.baseDirty ?: state.dirty
            // Skip when there is nothing unsaved or this revision is already recovered.
            if (!state.hasDocument || !dirty || discarded ||
                (state.pendingEdit?.baseRevision ?: state.revision) == recoveryRevision
            ) return@withLock
            directory.mkdirs()
            val marker = session.writeRecovery(recoveryFile(directory))
            val properties = Properties().apply {
                setProperty("name", name)
                source?.let { setProperty("source", it.absolutePath) }
            }
            val target = metadataFile(directory)
            val staging = File(directory, "$id.properties.tmp")
            staging.outputStream().use { properties.store(it, "Local editor recovery") }
            Files.move(
                staging.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
            // This is set only after both files are written, so a failed write keeps the old value
            // and the next call retries.
            recoveryRevision = marker.revision
        }
    }

    suspend fun clearRecovery(directory: File) {
        recoveryMutex.withLock {
            recoveryFile(directory).delete()
            metadataFile(directory).delete()
            recoveryRevision = -1L
        }
    }
}
