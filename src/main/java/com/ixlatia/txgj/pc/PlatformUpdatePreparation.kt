/*
 * Result of prepare; only Ready, holding the validated request, can be passed to execute.
 */
package com.ixlatia.txgj.pc

sealed interface PlatformUpdatePreparation {
    class Ready(internal val request: PlatformUpdateRequest) : PlatformUpdatePreparation
    data class Unavailable(val message: String) : PlatformUpdatePreparation
    data object MissingPackage : PlatformUpdatePreparation
}
