/*
 * Page counts, nullable per entry, plus encrypted paths and a loading flag.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class PdfToImagePageCountState(
    val counts: List<Int?>,
    val encryptedPaths: Set<String> = emptySet(),
    val loading: Boolean,
)
