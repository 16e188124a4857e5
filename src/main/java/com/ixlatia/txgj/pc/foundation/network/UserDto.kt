/*
 * Holds a user record for kotlinx serialization, with every property defaulted so that a payload
 * missing any key still decodes.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * Only appAccountToken may be null, while missing numbers become 0, strings become empty and
 * userUsage becomes a new UserUsageDto().
 */
@Serializable
data class UserDto(
    val id: Long = 0, val token: String = "", val appAccountToken: String? = null,
    val openId: String = "", val unionId: String = "",
    val nickName: String = "", val avatarUrl: String = "",
    val phone: String = "", val account: String = "",
    val ifGuider: Int = 0, val guiderId: Long = 0, val platform: Int = 0,
    val delFlag: Int = 0, val blackFlag: Int = 0,
    val createTime: String = "", val updateTime: String = "",
    val createBy: String = "", val updateBy: String = "",
    val userUsage: UserUsageDto = UserUsageDto(),
)
