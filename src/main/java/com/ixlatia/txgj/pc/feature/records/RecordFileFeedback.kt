package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.ui.components.AppMessageType

/**
 * A file action's message, shown by the caller once the operation lock is released.
 */
internal data class RecordFileFeedback(
    val message: String,
    val type: AppMessageType,
)
