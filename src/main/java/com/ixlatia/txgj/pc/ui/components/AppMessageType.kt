/*
 * Severity kinds that tag each message shown through the message host.
 */
package com.ixlatia.txgj.pc.ui.components

enum class AppMessageType {
    Info,
    Success,
    Warning,
    Error,
}
