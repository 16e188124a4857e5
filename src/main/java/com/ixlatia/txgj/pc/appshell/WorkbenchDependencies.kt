/*
 * Carries the image workbench execution service with the session and score services as one value.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService

/**
 * Equality, hashing and copy compare all three services.
 */
data class WorkbenchDependencies(
    val executionService: ImageWorkbenchExecutionService,
    val sessionService: SessionService,
    val scoreService: ScoreService,
)
