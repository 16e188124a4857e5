package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The ref is read only when run executes, so a directory assigned after construction is the one
 * cleaned up.
 */
internal class ActiveDirectoryCleanup(
    private val activeWorkingDirectory: Ref.ObjectRef<File?>,
    private val previousWorkingDirectory: File,
) {
    // Deletes the active working directory unless it is still the previous one; null when nothing was deleted.
    suspend fun run(): Unit? {
        val activeDirectory = activeWorkingDirectory.element ?: return null
        if (activeDirectory == previousWorkingDirectory) {
            return null
        }
        return activeDirectory.deleteRecursivelyOnIo()
    }
}
