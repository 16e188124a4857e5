/*
 * Describes a signed-in user; only token and userId must be given, and the other fields take
 * defaults.
 */
package com.ixlatia.txgj.pc.core.session

data class UserProfile(
    val token: String,
    val userId: Long,
    val nickname: String = "未命名用户",
    val avatarUrl: String? = null,
    val appAccountToken: String? = null
)
