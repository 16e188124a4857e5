/*
 * Adapts confirmSaveDirectory into a suspend (File, Boolean) -> File value. The session lease,
 * session service and save-location state are captured once, and each call adds only the selected
 * file and writable flag.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.core.session.AuthenticatedSessionLease
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.ui.components.SaveLocationConfirmationState
import java.io.File

private class ConfirmSaveDirectoryRef10(
    private val sessionLease: AuthenticatedSessionLease,
    private val sessionService: SessionService,
    private val saveLocation: SaveLocationConfirmationState,
) : suspend (File, Boolean) -> File {
    /**
     * The result is whatever File confirmSaveDirectory returns. Nothing is checked or altered
     * here.
     */
    override suspend fun invoke(selected: File, writable: Boolean): File {
        return confirmSaveDirectory(
            sessionLease = sessionLease,
            sessionService = sessionService,
            saveLocation = saveLocation,
            selected = selected,
            writable = writable,
        )
    }
}
