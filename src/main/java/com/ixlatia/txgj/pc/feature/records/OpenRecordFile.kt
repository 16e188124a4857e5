/*
 * Opens a record file on the desktop, throwing if that fails.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import java.io.File

internal fun openRecordFile(original: File) {
    DesktopFileManager.open(original).getOrThrow()
}
