/*
 * Turns a per-source configuration into a callable that gives the processing plan for one source
 * file.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

internal class PerSourcePlanLookup(
    private val configuration: PerSourceProcessingConfiguration,
) {
    operator fun invoke(file: File): ImageWorkbenchProcessPlan {
        return configuration.planFor(
            sourceFile = file,
        )
    }
}
