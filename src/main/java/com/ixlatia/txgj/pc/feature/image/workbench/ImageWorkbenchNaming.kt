/*
 * Turns a name affix with a dash-marked sequence token into the value for a zero-based index,
 * counting from 1 as plain or zero-padded numbers, or as spreadsheet-style letters.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

private val ImageWorkbenchNameSequences = setOf("1", "01", "001", "A", "a")

/**
 * A trailing dash marks a suffix and a leading dash a prefix; anything else, or an unlisted token,
 * comes back untrimmed, e.g. "01-" at index 4 gives "05-".
 */
internal fun String.expandImageWorkbenchNameSequence(index: Int): String {
    val value = trim()
    val isSuffix = value.endsWith("-")
    val isPrefix = value.startsWith("-")
    if (!isSuffix && !isPrefix) {
        return this
    }

    val sequence =
        when {
            isSuffix -> value.dropLast(1)
            else -> value.drop(1)
        }
    if (sequence !in ImageWorkbenchNameSequences) {
        return this
    }

    val expanded = formatImageWorkbenchNameSequence(sequence, index)
    return if (isPrefix) "-$expanded" else "$expanded-"
}

internal fun formatImageWorkbenchNameSequence(
    sequence: String,
    index: Int,
): String {
    val safeIndex = index.coerceAtLeast(0)
    val humanIndex = safeIndex + 1L
    return when (sequence) {
        "1" -> humanIndex.toString()
        "01" -> humanIndex.toString().padStart(2, '0')
        "001" -> humanIndex.toString().padStart(3, '0')
        "A" -> toAlphabeticNameSequence(index = safeIndex, uppercase = true)
        "a" -> toAlphabeticNameSequence(index = safeIndex, uppercase = false)
        else -> sequence
    }
}

private fun toAlphabeticNameSequence(
    index: Int,
    uppercase: Boolean,
): String {
    var value = index + 1L
    val firstLetter = if (uppercase) 'A' else 'a'
    return buildString {
        while (value > 0L) {
            // Bijective base 26 with no zero digit: index 25 gives Z, and index 26 gives value 27,
            // which emits A, then A, giving AA.
            val letterIndex = ((value - 1L) % 26L).toInt()
            append(firstLetter + letterIndex)
            value = (value - 1L) / 26L
        }
    }.reversed()
}
