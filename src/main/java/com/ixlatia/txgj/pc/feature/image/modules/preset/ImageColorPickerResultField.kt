/*
 * Lists the picked-colour output formats, each pairing a result key, a display label and a
 * placeholder showing the text's shape.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

private enum class ImageColorPickerResultField(
    val key: String,
    val label: String,
    val placeholder: String,
) {
    Hex("pickedColorHex", "HEX", "#RRGGBB"),
    Rgb("pickedColorRgb", "RGB", "rgb(r, g, b)"),
    Hsl("pickedColorHsl", "HSL", "hsl(h, s%, l%)"),
    Hsv("pickedColorHsv", "HSV", "hsv(h, s%, v%)"),
    Cmyk("pickedColorCmyk", "CMYK", "cmyk(c%, m%, y%, k%)"),
    /**
     * Reports the picked pixel position rather than a colour.
     */
    Coordinate("pickedColorCoordinate", "坐标", "x=0, y=0"),
}
