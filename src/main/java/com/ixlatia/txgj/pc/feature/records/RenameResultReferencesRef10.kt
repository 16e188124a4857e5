/*
 * Packs the session lease, session service and record service into a suspend (Path, Path) -> Unit
 * value. A caller holding only the two paths can then run renameResultReferences.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.session.AuthenticatedSessionLease
import com.ixlatia.txgj.pc.core.session.SessionService
import java.nio.file.Path

private class RenameReferencesRef10(
    private val sessionLease: AuthenticatedSessionLease,
    private val sessionService: SessionService,
    private val recordService: RecordService,
) : suspend (Path, Path) -> Unit {
    /**
     * Both paths are forwarded unchanged, and the call suspends as long as renameResultReferences
     * does.
     */
    override suspend fun invoke(from: Path, to: Path) {
        renameResultReferences(
            sessionLease = sessionLease,
            sessionService = sessionService,
            recordService = recordService,
            from = from,
            to = to,
        )
    }
}
