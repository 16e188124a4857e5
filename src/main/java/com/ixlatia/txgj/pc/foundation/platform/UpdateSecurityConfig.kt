/*
 * Parsed update settings; a null version means missing or non-numeric.
 */
package com.ixlatia.txgj.pc.foundation.platform

internal data class UpdateSecurityConfig(
    val configVersion: Int?,
    val trustedUpdateHosts: Set<String>
)
