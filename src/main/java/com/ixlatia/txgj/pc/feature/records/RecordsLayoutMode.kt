package com.ixlatia.txgj.pc.feature.records

/**
 * Layout modes of the records screen.
 */
internal enum class RecordsLayoutMode { Wide, Medium, Compact }
