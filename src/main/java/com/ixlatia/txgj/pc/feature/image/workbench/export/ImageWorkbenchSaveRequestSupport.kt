/*
 * Turns a save-processed request into a process request for recording, copying its feature, files,
 * output naming, owner, token and session check unchanged.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSaveProcessedRequest

/**
 * The crop session is built fresh from sourceFiles alone, and the plan is always CropOnlyPlan,
 * whatever the save request holds.
 */
internal fun ImageWorkbenchSaveProcessedRequest.toProcessRecordRequest(): ImageWorkbenchProcessRequest {
    return ImageWorkbenchProcessRequest(
        feature = feature,
        sourceFiles = sourceFiles,
        cropSession = ImageWorkbenchCropSession(sourceFiles),
        outputDirectory = outputDirectory,
        outputNamePrefix = outputNamePrefix,
        outputNameSuffix = outputNameSuffix,
        plan = ImageWorkbenchProcessPlan.CropOnlyPlan,
        recordOwnerUserId = recordOwnerUserId,
        authenticatedToken = authenticatedToken,
        ensureSessionCurrent = ensureSessionCurrent
    )
}
