/*
 * Holds a token with its user id as a plain immutable pair.
 */
package com.ixlatia.txgj.pc.core.session

data class StoredCredentials(
    val token: String,
    val userId: Long
)
