/*
 * The outcome for one source of a local run. Success carries the output with an optional preview
 * and name, while Failure carries a reason.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.io.File

sealed interface WorkbenchItemResult {
    val source: File

    data class Success(
        override val source: File,
        val output: File,
        val preview: File? = null,
        val suggestedFileName: String? = null,
    ) : WorkbenchItemResult

    data class Failure(
        override val source: File,
        val reason: String,
    ) : WorkbenchItemResult
}
