/*
 * Pairs one editor command with a size cap and three document identity counters.
 */
package com.ixlatia.txgj.editor

internal data class TransientRequest(
    val command: EditorCommand,
    val maxDimension: Int,
    val documentToken: Long,
    val revision: Long,
    val generation: Long,
)
