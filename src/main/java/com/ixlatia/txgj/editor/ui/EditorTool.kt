/*
 * Lists the editor tools, each with a display title and the operation name it issues. Brush and
 * Eraser share "stroke", and Rectangle and Ellipse share "shape". Hand, Zoom and Eyedropper have
 * an empty operation, which hasOperation always treats as available.
 */
package com.ixlatia.txgj.editor.ui

enum class EditorTool(val title: String, val operation: String) {
    Move("移动", "move_layer"),
    RectangleSelect("矩形选区", "set_selection"),
    EllipseSelect("椭圆选区", "set_ellipse_selection"),
    Lasso("套索选区", "set_lasso_selection"),
    Wand("魔棒", "wand"),
    Brush("画笔", "stroke"),
    Eraser("橡皮擦", "stroke"),
    Clone("仿制图章", "clone"),
    Heal("修复画笔", "heal"),
    Crop("裁剪", "crop"),
    Text("文字", "set_text"),
    Rectangle("矩形", "shape"),
    Ellipse("椭圆", "shape"),
    Hand("抓手", ""),
    Zoom("缩放", ""),
    Eyedropper("吸管", ""),
}
