/*
 * Result of a system image print: completed, cancelled, or failed with a message.
 */
package com.ixlatia.txgj.image

internal sealed interface SystemImagePrintOutcome {
    data object Completed : SystemImagePrintOutcome

    data object Cancelled : SystemImagePrintOutcome

    data class Failed(val message: String) : SystemImagePrintOutcome
}
