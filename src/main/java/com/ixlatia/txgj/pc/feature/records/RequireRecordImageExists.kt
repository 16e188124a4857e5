/*
 * Throws IllegalStateException unless the path is an existing regular file, so a directory fails
 * too.
 */
package com.ixlatia.txgj.pc.feature.records

import java.nio.file.Files
import java.nio.file.Path

internal fun requireRecordImageExists(source: Path) {
    check(Files.isRegularFile(source)) { "图片不存在" }
}
