/*
 * JNA structure of four ints in FieldOrder sequence, filled from an optional crop rectangle before
 * being handed to native code.
 */
package com.ixlatia.txgj.image.nativebridge

import com.sun.jna.Structure
import com.ixlatia.txgj.image.ImageCropRect

@Structure.FieldOrder("left", "top", "width", "height")
internal class TxgjImageRect : Structure() {
    @JvmField
    var left: Int = 0

    @JvmField
    var top: Int = 0

    @JvmField
    var width: Int = 0

    @JvmField
    var height: Int = 0

    /**
     * A null rect writes zero into every field.
     */
    fun readFrom(rect: ImageCropRect?) {
        left = rect?.left ?: 0
        top = rect?.top ?: 0
        width = rect?.width ?: 0
        height = rect?.height ?: 0
    }
}
