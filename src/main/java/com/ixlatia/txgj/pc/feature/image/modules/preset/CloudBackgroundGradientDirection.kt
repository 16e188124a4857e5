/*
 * Pairs each of five gradient directions with a stored string value and a display label.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

enum class CloudBackgroundGradientDirection(val value: String, val label: String) {
    Vertical("vertical", "上下"),
    Horizontal("horizontal", "左右"),
    DiagonalDown("diagonal_down", "左上至右下"),
    DiagonalUp("diagonal_up", "左下至右上"),
    Radial("radial", "中心向外")
}
