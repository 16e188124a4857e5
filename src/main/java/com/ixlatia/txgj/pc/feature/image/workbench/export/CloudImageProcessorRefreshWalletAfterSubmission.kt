package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest

internal suspend fun refreshWalletAfterSubmission(request: ImageWorkbenchProcessRequest) {
    // Any Exception from the callback is dropped; callers never see it.
    try {
        request.onCloudTaskSubmitted()
    } catch (e: Exception) {
        // A failed wallet refresh must not affect the submitted task.
    }
}
