/*
 * Host-provided file reads, atomic writes and notifications as suspend calls; showMessage and
 * onCompleted default to doing nothing.
 */
package com.ixlatia.txgj.editor

import java.io.File

interface EditorHostServices {
    suspend fun read(file: File): ByteArray
    suspend fun writeAtomic(file: File, bytes: ByteArray)
    suspend fun showMessage(message: String) = Unit
    suspend fun onCompleted(completion: EditorCompletion) = Unit
}
