package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.core.network.VersionInfo

/**
 * accepted tells whether the observation was taken as the newest decision; activeForcedUpdate is
 * the forced update still pending for the running version, if any.
 */
internal data class ForcedUpdateReconciliation(
    val accepted: Boolean,
    val activeForcedUpdate: VersionInfo?,
)
