/*
 * Writes the open document's recovery data; a null recoveryDirectory throws NullPointerException.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File

internal suspend fun writeOpenRecovery(
    open: EditorDocument,
    recoveryDirectory: File?,
) {
    open.writeRecovery(recoveryDirectory!!)
}
