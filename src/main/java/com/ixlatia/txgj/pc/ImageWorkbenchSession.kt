/*
 * Holds a feature, its source files and a numeric session id, compared by value.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.core.feature.AppFeature
import java.io.File

internal data class ImageWorkbenchSession(
    val feature: AppFeature,
    val sourceFiles: List<File>,
    val sessionId: Long,
)
