/*
 * Saves a completed workbench result as a pending delivery, combining the completion state with
 * the session owner, the coordinator's feature, the source files and the workbench's output
 * directory and naming settings.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

internal class PendingDeliveryPersister(
    private val completedState: ImageWorkbenchCompletionState,
    private val sessionGuard: ImageWorkbenchSessionGuard,
    private val coordinator: ImageWorkbenchProcessingCoordinator,
    private val files: List<File>,
) {
    suspend fun run() {
        // Output directory, prefix and suffix are read from the workbench state at the moment run
        // is called, and a fresh ProcessingSessionCheck is passed as a bound reference the store
        // may invoke.
        ImageWorkbenchPendingDeliveryStore.persist(
            delivery = completedState.toPendingDelivery(
                ownerUserId = sessionGuard.ownerUserId,
                feature = coordinator.feature,
                sourceFiles = files,
                outputDirectory = coordinator.workbenchState.selectedOutputDirectory,
                outputNamePrefix = coordinator.workbenchState.outputNamePrefix,
                outputNameSuffix = coordinator.workbenchState.outputNameSuffix,
            ),
            sessionCheck = ProcessingSessionCheck(
                sessionGuard = sessionGuard,
            )::invoke,
        )
    }
}
