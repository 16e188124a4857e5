/*
 * JNA mapping of three native entry points: a version string, processing one operation into one
 * result, and batch processing of contiguous operations and results with concurrency, an optional
 * progress callback and opaque user data.
 */
package com.ixlatia.txgj.image.nativebridge

import com.sun.jna.Library
import com.sun.jna.Pointer

internal interface TxgjImageNativeLibrary : Library {
    fun txgj_image_native_version(): String?

    fun txgj_image_native_process(
        operation: TxgjImageOperation,
        result: TxgjImageResult,
    ): Int

    fun txgj_image_native_process_batch(
        operations: TxgjImageOperation,
        count: Int,
        concurrency: Int,
        results: TxgjImageResult,
        callback: TxgjImageProgressCallback?,
        userData: Pointer?,
    ): Int
}
