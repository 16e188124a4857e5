/*
 * JNA structure mirroring a six-double affine transform in fixed native field order; the defaults
 * form the identity (a and d are 1, all others 0). readFrom only copies values into the fields.
 */
package com.ixlatia.txgj.image.nativebridge

import com.sun.jna.Structure

@Structure.FieldOrder("a", "b", "c", "d", "dx", "dy")
internal class TxgjImageAffineTransform : Structure() {
    @JvmField
    var a: Double = 1.0

    @JvmField
    var b: Double = 0.0

    @JvmField
    var c: Double = 0.0

    @JvmField
    var d: Double = 1.0

    @JvmField
    var dx: Double = 0.0

    @JvmField
    var dy: Double = 0.0

    fun readFrom(transform: NativeImageAffineTransform) {
        a = transform.a
        b = transform.b
        c = transform.c
        d = transform.d
        dx = transform.dx
        dy = transform.dy
    }
}
