/*
 * Holds a written file with its kind, revision and document token.
 */
package com.ixlatia.txgj.editor

import java.io.File

data class EditorCompletion(
    private val file: File,
    private val kind: String,
    private val revision: Long,
    private val documentToken: Long,
)
