/*
 * Writes the given bytes to the given temporary path with Files.write and returns that same path.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.nio.file.Files
import java.nio.file.Path

class CroppedTempInputWriter(
    private val tempInput: Path,
    private val bytes: ByteArray,
) {
    suspend fun write(): Path {
        return Files.write(tempInput, bytes)
    }
}
