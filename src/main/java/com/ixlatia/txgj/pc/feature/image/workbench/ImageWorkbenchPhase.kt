package com.ixlatia.txgj.pc.feature.image.workbench

/**
 * Phases of a workbench run: Processing and Saving count as busy, and Reviewing through Saved have
 * a result.
 */
enum class ImageWorkbenchPhase {
    Editing,
    Processing,
    Reviewing,
    Saving,
    Saved,
    ;

    val isBusy: Boolean
        get() = this == Processing || this == Saving

    val hasResult: Boolean
        get() = this == Reviewing || this == Saving || this == Saved
}
