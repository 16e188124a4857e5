package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

fun parseEditorColorValue(value: String): Color? {
    val hex = value.trim().removePrefix("#")
    if (hex.length != 6 && hex.length != 8) return null

    // The explicit digit check matters because toLongOrNull would also accept a leading sign, such
    // as "-12345".
    if (hex.any { char -> char !in "0123456789abcdefABCDEF" }) return null
    val argb = hex.toLongOrNull(16) ?: return null
    // Six digits are RRGGBB (opaque); eight digits are RRGGBBAA and get reordered to AARRGGBB.
    val colorArgb =
        if (hex.length == 6) {
            0xff000000L or argb
        } else {
            val rgb = (argb ushr 8) and 0x00ffffffL
            val alpha = argb and 0xffL
            (alpha shl 24) or rgb
        }
    // toInt keeps the low 32 bits, so alpha above 0x7F gives a negative Int that still holds the
    // ARGB bits.
    return Color(colorArgb.toInt())
}

fun canonicalEditorColor(color: Color): String {
    val red = canonicalEditorColorChannel(color.red)
    val green = canonicalEditorColorChannel(color.green)
    val blue = canonicalEditorColorChannel(color.blue)
    val alpha = canonicalEditorColorChannel(color.alpha)
    val rgb = "#%02X%02X%02X".format(red, green, blue)
    // Opaque colors drop the alpha pair, so opaque red is "#FF0000". Otherwise alpha goes last,
    // matching the RRGGBBAA form that parseEditorColorValue reads back.
    return if (alpha == 255) {
        rgb
    } else {
        rgb + "%02X".format(alpha)
    }
}

@Composable
fun EditorColorSwatch(
    color: Color,
    modifier: Modifier = Modifier,
) {
    val borderColor = MaterialTheme.colorScheme.outlineVariant
    val settings = LocalEditorDisplaySettings.current
    Canvas(modifier) {
        editorColorSwatchDraw(settings = settings, color = color, border = borderColor, drawScope = this)
    }
}
