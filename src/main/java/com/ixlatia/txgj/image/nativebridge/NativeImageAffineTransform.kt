/*
 * Immutable value holding six affine coefficients; equal transforms compare equal.
 */
package com.ixlatia.txgj.image.nativebridge

data class NativeImageAffineTransform(
    val a: Double,
    val b: Double,
    val c: Double,
    val d: Double,
    val dx: Double,
    val dy: Double,
) {
    companion object {
        /**
         * Unit diagonal and zero offsets leave coordinates unchanged.
         */
        val Identity = NativeImageAffineTransform(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
    }
}
