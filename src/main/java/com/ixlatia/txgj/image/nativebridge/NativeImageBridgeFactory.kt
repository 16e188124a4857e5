/*
 * Picks a native image bridge in fixed priority: library from environment, library by discovery,
 * then the same two for the CLI bridge. It logs the chosen bridge, or warns and returns null.
 */
package com.ixlatia.txgj.image.nativebridge

import com.ixlatia.txgj.image.TxgjImageLogger

object NativeImageBridgeFactory {
    /**
     * CLI candidates must pass isAvailable, but library candidates are returned as found.
     */
    fun discover(): NativeImageBridge? =
        (NativeImageLibraryBridge.fromEnvironment()
            ?: NativeImageLibraryBridge.discover()
            ?: NativeImageCliBridge.fromEnvironment()?.takeIf { it.isAvailable() }
            ?: NativeImageCliBridge.discover()?.takeIf { it.isAvailable() })
            ?.also { TxgjImageLogger.info { "native bridge discovered: ${it.description}" } }
            ?: run {
                val envVars = "TXGJ_IMAGE_NATIVE_LIBRARY/TXGJ_IMAGE_NATIVE_CLI"
                TxgjImageLogger.warn { "native bridge not found; build :packages:txgj-image-native:buildNative or set $envVars" }
                null
            }
}
