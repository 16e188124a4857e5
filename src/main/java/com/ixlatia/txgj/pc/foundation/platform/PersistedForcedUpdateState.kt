package com.ixlatia.txgj.pc.foundation.platform

import kotlinx.serialization.Serializable

/**
 * 持久化的强更状态。
 */
@Serializable
internal data class PersistedForcedUpdateState(
    val schemaVersion: Int = 1,
    val observedVersionCode: Int = 0,
    val forcedUpdate: PersistedForcedUpdate? = null,
)
