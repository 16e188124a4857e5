package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.io.File

/**
 * Parallelism budget for a workbench batch: available CPUs minus one (at
 * least one), capped at 4 and by the number of sources.
 */
internal fun workbenchParallelism(sourceCount: Int): Int {
    val cores = (Runtime.getRuntime().availableProcessors() - 1).coerceAtLeast(1)
    // E.g. 8 CPUs and 10 sources give min(10, 7, 4) = 4; zero sources give 0.
    return minOf(sourceCount, cores, 4)
}

private fun List<WorkbenchItemResult>.orderedBySources(sources: List<File>): List<WorkbenchItemResult> {
    val order = sources.withIndex().associate { (index, file) -> file.absolutePath to index }
    // Throws if a result's source path is missing from sources.
    return sortedBy { order.getValue(it.source.absolutePath) }
}
