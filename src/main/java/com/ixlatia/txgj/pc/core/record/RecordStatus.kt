/*
 * Processing lifecycle states, with helpers that group failures and unfinished work.
 */
package com.ixlatia.txgj.pc.core.record

enum class RecordStatus {
    Waiting,
    Running,
    Success,
    PartialFailed,
    Failed,
    Canceled,
    ;

    val isIssue: Boolean
        get() = this == Failed || this == PartialFailed

    val isActive: Boolean
        get() = this == Waiting || this == Running
}
