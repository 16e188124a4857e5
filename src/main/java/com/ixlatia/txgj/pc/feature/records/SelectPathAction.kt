/*
 * Marks a file as selected by storing its absolute path, the form ItemContent compares against.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.runtime.MutableState
import java.io.File

class SelectPathAction(
    private val file: File,
    private val selectedPath: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedPath.value = file.absolutePath
    }
}
