/*
 * Crop modes, each paired with the title string it carries.
 */
package com.ixlatia.txgj.editor.ui

enum class EditorCropMode(val title: String) { Free("自由"), Ratio("比例"), Pixels("宽高像素") }
