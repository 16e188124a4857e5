package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import java.io.File

/**
 * Only the first file is revealed, and an empty list throws NoSuchElementException.
 */
internal fun revealRecordFile(available: List<File>) {
    DesktopFileManager.reveal(available.first()).getOrThrow()
}
