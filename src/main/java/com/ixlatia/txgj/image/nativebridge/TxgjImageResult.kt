/*
 * JNA structure that native code fills with one image operation's outcome, converted afterwards
 * into a NativeImageResult; array builds several for batch calls.
 */
package com.ixlatia.txgj.image.nativebridge

import com.sun.jna.Structure
import java.nio.file.Path
import kotlin.io.path.isRegularFile

@Structure.FieldOrder("success", "error_code", "elapsed_millis", "output_width", "output_height", "error_message")
internal class TxgjImageResult : Structure() {
    @JvmField
    var success: Int = 0

    @JvmField
    var error_code: Int = 0

    @JvmField
    var elapsed_millis: Long = 0L

    @JvmField
    var output_width: Int = 0

    @JvmField
    var output_height: Int = 0

    /**
     * Fixed-size inline buffer that receives the native error text.
     */
    @JvmField
    var error_message: ByteArray = ByteArray(ErrorMessageCapacity)

    fun toBridgeResult(outputFile: Path?, fallbackError: String): NativeImageResult {
        // Both checks must pass: success=1 with a missing output file still yields false.
        val ok = success != 0 && outputFile?.isRegularFile() == true
        val message = error_message.nullTerminatedString()
        // On failure a blank native message falls back to fallbackError; on success errorMessage
        // is null.
        return NativeImageResult(
            success = ok,
            outputFile = outputFile?.takeIf { ok },
            elapsedMillis = elapsed_millis,
            errorMessage = message.takeIf { it.isNotBlank() && !ok } ?: fallbackError.takeUnless { ok },
        )
    }

    companion object {
        fun array(size: Int): Array<TxgjImageResult> {
            return TxgjImageResult().toTypedStructureArray(size)
        }
    }
}
