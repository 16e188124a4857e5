/*
 * Parses a ";"-separated list of rectangles from one map entry, each written as
 * "x,y,width,height". A missing key gives an empty list.
 */
package com.ixlatia.txgj.image

import kotlin.ranges.coerceIn

/**
 * A rectangle given as fractions (0..1) of the page or image size.
 */
data class NormalizedImageRect(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
)

fun Map<String, String>.normalizedImageRects(key: String): List<NormalizedImageRect> =
    this[key]
        ?.split(";")
        ?.mapNotNull { value ->
            val numbers = value
                .split(",")
                .map { it.trim().toDoubleOrNull()?.takeIf { number -> number.isFinite() } }
            // Only this entry is dropped when it has other than four values or any value that is
            // not a finite number.
            if (numbers.size != 4 || numbers.any { it == null }) return@mapNotNull null
            val (x, y, width, height) = numbers.filterNotNull()
            // Each value is clamped on its own: "0.1,0.2,1.5,0" gives width 1.0 and height 0.01,
            // and x + width may still exceed 1.
            NormalizedImageRect(
                x = x.coerceIn(0.0, 1.0),
                y = y.coerceIn(0.0, 1.0),
                width = width.coerceIn(0.01, 1.0),
                height = height.coerceIn(0.01, 1.0),
            )
        }
        ?: emptyList()
