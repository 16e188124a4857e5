/*
 * Holds one user record, mostly in private fields; outside code reads id, appAccountToken,
 * userUsage and three derived views that trim the stored text.
 */
package com.ixlatia.txgj.pc.core.network

data class UserBean(
    val id: Long = 0L,
    private val token: String = "",
    val appAccountToken: String? = null,
    private val openId: String = "",
    private val unionId: String = "",
    private val nickName: String = "",
    private val avatarUrl: String = "",
    private val phone: String = "",
    private val account: String = "",
    private val ifGuider: Int = 0,
    private val guiderId: Long = 0L,
    private val platform: Int = 0,
    private val delFlag: Int = 0,
    private val blackFlag: Int = 0,
    private val createTime: String = "",
    private val updateTime: String = "",
    private val createBy: String = "",
    private val updateBy: String = "",
    val userUsage: UserUsageBean = UserUsageBean()
) {
    /**
     * Trimmed on every read, so the stored token keeps any surrounding whitespace.
     */
    val normalizedToken: String
        get() = token.trim()

    val normalizedAvatarUrl: String
        get() = avatarUrl.trim()

    // Falls back from nickname to phone to account, whichever is first non-blank.
    val displayName: String
        get() = nickName.trim().ifEmpty {
            // If nickname, phone and account are all blank, the result is an empty string, e.g. "
            // ", "", " " gives "".
            phone.trim().ifEmpty { account.trim() }
        }
}
