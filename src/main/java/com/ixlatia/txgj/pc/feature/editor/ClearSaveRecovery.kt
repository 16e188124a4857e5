/*
 * Clears the document's recovery in the given directory; a null directory throws.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File

internal suspend fun clearSaveRecovery(
    targetDocument: EditorDocument,
    recoveryDirectory: File?,
) {
    targetDocument.clearRecovery(recoveryDirectory!!)
}
