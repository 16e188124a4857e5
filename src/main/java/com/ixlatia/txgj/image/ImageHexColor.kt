/*
 * Parses a trimmed hex colour, with or without a leading #, into channel values, returning null
 * for null or malformed input.
 */
package com.ixlatia.txgj.image

fun parseImageHexColorOrNull(value: String?, allowAlpha: Boolean = true): ImageColorChannels? {
  val hex = value?.trim()?.removePrefix("#") ?: return null
  if (hex.length != 6 && (!allowAlpha || hex.length != 8)) return null
  if (hex.any { it !in '0'..'9' && it !in 'A'..'F' && it !in 'a'..'f' }) return null

  val red = hex.substring(0, 2).toInt(16)
  val green = hex.substring(2, 4).toInt(16)
  val blue = hex.substring(4, 6).toInt(16)
  // Eight digits put alpha last, so "FF000080" gives alpha 128; six digits default it to 255.
  val alpha = hex.takeLast(2).takeIf { hex.length == 8 }?.toInt(16) ?: 0xFF
  return ImageColorChannels(red = red, green = green, blue = blue, alpha = alpha)
}
