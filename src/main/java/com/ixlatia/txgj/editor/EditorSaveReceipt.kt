/*
 * Records the file, revision and document token for one save or export.
 */
package com.ixlatia.txgj.editor

import java.io.File

data class EditorSaveReceipt(
    private val file: File,
    val revision: Long,
    val documentToken: Long,
    private val warnings: List<String>,
)
