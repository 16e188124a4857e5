/*
 * Converts authentication response DTOs into core network domain beans by copying each field one
 * to one. UserDto nests a usage record, so its mapper calls the usage mapper. The WeChat
 * login-status mapper in turn reuses the user mapper for its optional user. The mappers keep no
 * state and can be called in any order.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.PhoneRegisterCaptchaBean
import com.ixlatia.txgj.pc.core.network.UserBean
import com.ixlatia.txgj.pc.core.network.UserUsageBean
import com.ixlatia.txgj.pc.core.network.WeChatLoginStatusResult
import com.ixlatia.txgj.pc.core.network.WeChatOAuthInitResult

fun UserUsageDto.toDomain(): UserUsageBean {
    return UserUsageBean(
        id = id,
        userId = userId,
        score = score,
        ifVip = ifVip,
        vipType = vipType,
        vipStart = vipStart,
        vipEnd = vipEnd,
        createTime = createTime,
        updateTime = updateTime,
    )
}

fun UserDto.toDomain(): UserBean {
    return UserBean(
        id = id,
        token = token,
        appAccountToken = appAccountToken,
        openId = openId,
        unionId = unionId,
        nickName = nickName,
        avatarUrl = avatarUrl,
        phone = phone,
        account = account,
        ifGuider = ifGuider,
        guiderId = guiderId,
        platform = platform,
        delFlag = delFlag,
        blackFlag = blackFlag,
        createTime = createTime,
        updateTime = updateTime,
        createBy = createBy,
        updateBy = updateBy,
        userUsage = userUsage.toDomain(),
    )
}

fun WeChatOAuthInitResultDto.toDomain(): WeChatOAuthInitResult {
    return WeChatOAuthInitResult(
        state = state,
        authUrl = authUrl,
        expiresIn = expiresIn,
    )
}

fun WeChatLoginStatusResultDto.toDomain(): WeChatLoginStatusResult {
    return WeChatLoginStatusResult(
        status = status,
        user = user?.toDomain(),
        message = message,
    )
}

/**
 * imageBase64 is passed through as the encoded string, not decoded here.
 */
fun PhoneRegisterCaptchaDto.toDomain(): PhoneRegisterCaptchaBean {
    return PhoneRegisterCaptchaBean(
        imageBase64 = imageBase64,
        expireSeconds = expireSeconds,
        captchaId = captchaId,
    )
}
