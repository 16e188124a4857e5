/*
 * Recursively deletes the directory given at construction each time run is called.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

internal class DeleteDirectoryRecursively(
    private val previousDirectory: File,
) {
    suspend fun run() {
        previousDirectory.deleteRecursivelyOnIo()
    }
}
