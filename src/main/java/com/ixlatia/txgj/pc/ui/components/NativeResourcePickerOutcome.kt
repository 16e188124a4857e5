/*
 * Possible results of a native resource picker: chosen files with a discard count and optional
 * limit, a reached limit, or cancellation.
 */
package com.ixlatia.txgj.pc.ui.components

import java.io.File

internal sealed interface NativeResourcePickerOutcome {
    data class Selected(
        val files: List<File>,
        val discardedCount: Int = 0,
        val limit: Int? = null
    ) : NativeResourcePickerOutcome

    data class LimitReached(val limit: Int) : NativeResourcePickerOutcome

    data object Cancelled : NativeResourcePickerOutcome
}
