/*
 * Answers true only if the tile's file exists as a regular file.
 */
package com.ixlatia.txgj.pc.feature.records

import java.io.File

class RecordImageTileFileExistsCheck(
    private val file: File,
) {
    suspend operator fun invoke(): Boolean =
        file.isFile
}
