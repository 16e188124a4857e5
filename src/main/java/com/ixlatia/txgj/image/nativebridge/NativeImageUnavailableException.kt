/*
 * Unchecked exception holding only a message; adds nothing to RuntimeException.
 */
package com.ixlatia.txgj.image.nativebridge

internal class NativeImageUnavailableException(message: String) : RuntimeException(message)
