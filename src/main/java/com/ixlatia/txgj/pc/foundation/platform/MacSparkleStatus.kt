/*
 * Maps Sparkle update states to integer codes from native code; fromNative turns any unknown code,
 * such as 9, into Failed.
 */
package com.ixlatia.txgj.pc.foundation.platform

enum class MacSparkleStatus(val nativeValue: Int) {
    Idle(0),
    Checking(1),
    Downloading(2),
    Verifying(3),
    Ready(4),
    NoUpdate(5),
    Failed(6),
    Installing(7),
    Cancelled(8),
    ;

    companion object {
        fun fromNative(value: Int): MacSparkleStatus = entries.firstOrNull { it.nativeValue == value } ?: Failed
    }
}
