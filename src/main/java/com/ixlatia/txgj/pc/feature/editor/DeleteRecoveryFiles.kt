/*
 * Deletes a recovery file and its metadata, reporting only the metadata deletion.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File

internal suspend fun deleteRecoveryFiles(
    file: File,
    metadata: File,
): Boolean {
    file.delete()
    return metadata.delete()
}
