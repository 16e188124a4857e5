/*
 * Outline shapes offered for cropping, each with a Chinese display name.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class CropOutlineOption(val displayName: String) {
    Rect("矩形"),
    RoundedRect("圆角"),
    Oval("圆形"),
    Polygon("多边"),
    Custom("星形"),
}
