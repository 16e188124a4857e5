/*
 * Four update states the title bar state carries for its update control.
 */
package com.ixlatia.txgj.pc

enum class AppUpdateTitleBarState {
    Idle,
    Ready,
    Downloaded,
    Working
}
