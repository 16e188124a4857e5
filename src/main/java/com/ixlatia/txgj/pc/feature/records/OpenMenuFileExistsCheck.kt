/*
 * Reports true only when the file exists as a regular file.
 */
package com.ixlatia.txgj.pc.feature.records

import java.io.File

class OpenMenuFileExistsCheck(
    private val file: File,
) {
    suspend operator fun invoke(): Boolean =
        file.isFile
}
