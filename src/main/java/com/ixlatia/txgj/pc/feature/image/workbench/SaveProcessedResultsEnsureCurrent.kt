/*
 * Wraps the session guard's ensureCurrent check as a suspend function object.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

private class SaveProcessedResultsEnsureCurrent(
    private val sessionGuard: ImageWorkbenchSessionGuard,
) : suspend () -> Unit {
    override suspend fun invoke() {
        sessionGuard.ensureCurrent()
    }
}
