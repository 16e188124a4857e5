/*
 * Logs to the platform System.Logger named txgj-image. Each message lambda runs only when its
 * level is enabled.
 */
package com.ixlatia.txgj.image

object TxgjImageLogger {
    fun info(message: () -> String) {
        if (logger.isLoggable(System.Logger.Level.INFO)) {
            logger.log(System.Logger.Level.INFO, message())
        }
    }

    fun warn(message: () -> String) {
        if (logger.isLoggable(System.Logger.Level.WARNING)) {
            logger.log(System.Logger.Level.WARNING, message())
        }
    }

    private val logger = System.getLogger("txgj-image")
}
