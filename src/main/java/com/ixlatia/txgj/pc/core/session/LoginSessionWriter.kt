/*
 * Turns a server user record into a UserProfile, validates it, stores it through SessionService
 * and then applies the record's usage to the score service for that session. Each failure becomes
 * an AppResult.Error: -2 for a missing token or user ID, -3 for a storage failure, and -409 when
 * the session changed.
 */
package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.UserBean
import com.ixlatia.txgj.pc.core.score.ScoreService

import java.util.concurrent.CancellationException

class LoginSessionWriter(
    private val sessionService: SessionService,
    private val scoreService: ScoreService
) {
    suspend fun save(
        user: UserBean,
        expectedToken: String? = null
    ): AppResult<UserProfile> {
        val profile = user.toProfile()
        // An empty token or one containing a NUL character cannot be stored safely.
        if (profile.token.isEmpty() || profile.token.contains('\u0000')) {
            return AppResult.Error(-2, "登录响应缺少 token")
        }
        if (profile.userId <= 0L) {
            return AppResult.Error(-2, "登录响应缺少用户 ID")
        }
        val saved = try {
            if (expectedToken != null) {
                // The conditional save returns false when the current token differs from
                // expectedToken, which leads to -409 below.
                sessionService.saveLoginIfCurrent(expectedToken, profile)
            } else {
                sessionService.saveLogin(profile)
                true
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so that coroutine cancellation still propagates; any other
            // exception becomes -3.
            if (error is CancellationException) throw error
            return AppResult.Error(-3, "无法安全更新本机登录状态，请检查用户数据目录权限后重试")
        }
        if (!saved) {
            return AppResult.Error(-409, "登录状态已变化，请重试")
        }
        val applied = scoreService.applyUsageForSession(user.userUsage, profile.userId, profile.token)
        // A null result is reported with the same -409 as a failed conditional save.
        if (applied == null) {
            return AppResult.Error(-409, "登录状态已变化，请重试")
        }
        return AppResult.Success(profile)
    }

    private fun UserBean.toProfile(): UserProfile = UserProfile(
        normalizedToken,
        id,
        displayName.ifEmpty { "未命名用户" },
        normalizedAvatarUrl.takeIf { it.isNotEmpty() },
        appAccountToken
    )
}
