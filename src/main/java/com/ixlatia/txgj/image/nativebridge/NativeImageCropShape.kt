/*
 * Lists the crop outlines that the CLI bridge passes as a shape argument.
 */
package com.ixlatia.txgj.image.nativebridge

enum class NativeImageCropShape {
    Rect,
    Oval,
    RoundRect,
    Star,
    Hexagon,
    Triangle
}
