/*
 * Runs the block in a coroutineScope, so children it launches finish first.
 */
package com.ixlatia.txgj.editor

import kotlinx.coroutines.coroutineScope

internal suspend fun <T> EditorSession.runOperation(block: suspend () -> T): T =
    coroutineScope {
        block()
    }
