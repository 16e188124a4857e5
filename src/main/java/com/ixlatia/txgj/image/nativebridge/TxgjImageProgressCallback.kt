/*
 * Native code calls this JNA callback with an index, result pointer and user data.
 */
package com.ixlatia.txgj.image.nativebridge

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal fun interface TxgjImageProgressCallback : Callback {
    fun invoke(index: Int, result: Pointer?, userData: Pointer?)
}
