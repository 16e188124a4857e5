package com.ixlatia.txgj.pc.feature.records

/**
 * Private to this file, so only code here can use these modes.
 */
private enum class RecordsLayoutMode { Wide, Medium, Compact }
