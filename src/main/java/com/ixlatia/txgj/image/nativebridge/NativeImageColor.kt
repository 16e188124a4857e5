/*
 * Holds an RGB background colour whose channels the CLI bridge clamps to 0..255.
 */
package com.ixlatia.txgj.image.nativebridge

data class NativeImageColor(
    val red: Int,
    val green: Int,
    val blue: Int
) {
    companion object {
        val White = NativeImageColor(255, 255, 255)
    }
}
