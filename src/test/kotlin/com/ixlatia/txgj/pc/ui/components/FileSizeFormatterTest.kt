/*
 * Checks formatReadableFileSize outside macOS for negative, under-a-kilobyte, fractional, round-up
 * and beyond-terabyte byte counts.
 */
package com.ixlatia.txgj.pc.ui.components

import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue

class FileSizeFormatterTest {
    @Test
    fun `sizes use binary units with one decimal outside macOS`() {
        // The assumption skips this test on macOS instead of failing it, so these expectations
        // cover other desktops only.
        assumeTrue(DesktopPlatform.current != DesktopPlatform.MacOs)
        assertEquals("0 B", (-5L).formatReadableFileSize())
        assertEquals("1023 B", 1023L.formatReadableFileSize())
        assertEquals("1.5 KB", 1536L.formatReadableFileSize())
        // 1023.96 KB rounds up to the next unit instead of showing "1024 KB".
        assertEquals("1 MB", (1024L * 1024 - 41).formatReadableFileSize())
        // 2048 shl 40 is 2048 × 1024⁴ bytes, and "2048 TB" is expected, so TB is the last unit.
        assertEquals("2048 TB", (2048L shl 40).formatReadableFileSize())
    }
}
