/*
 * Lists the output formats, each mapped to a lowercase CLI format name by the bridge.
 */
package com.ixlatia.txgj.image.nativebridge

enum class NativeImageFormat {
    Auto,
    Jpeg,
    Png,
    Webp,
    Tiff
}
