/*
 * Record pairing a user id and token with a version number.
 */
package com.ixlatia.txgj.pc.foundation.security

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates a serializer for all three constructor properties.
 */
@Serializable
internal data class LocalCredentialRecord(
    val version: Int,
    val userId: Long,
    val token: String
)
