package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AlipayWebOrderResult
import com.ixlatia.txgj.pc.core.network.PageResultBean
import com.ixlatia.txgj.pc.core.network.PayStatusResult
import com.ixlatia.txgj.pc.core.network.ScorePriceBean
import com.ixlatia.txgj.pc.core.network.UserScoreFlowBean
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.core.network.WxNativePrepayResult

/**
 * Only list is transformed, element by element; the paging counters are copied as they are.
 */
fun <T, R> PageResultDto<T>.toDomain(transform: (T) -> R): PageResultBean<R> {
    return PageResultBean(
        list = list?.map(transform),
        pageNumber = pageNumber,
        pageSize = pageSize,
        totalPage = totalPage,
        totalRow = totalRow,
    )
}

fun UserScoreFlowDto.toDomain(): UserScoreFlowBean {
    return UserScoreFlowBean(
        id = id,
        userId = userId,
        changeType = changeType,
        changeTypeName = changeTypeName,
        sourceType = sourceType,
        sourceRecordId = sourceRecordId,
        productId = productId,
        changeReason = changeReason,
        deltaScore = deltaScore,
        balanceBefore = balanceBefore,
        balanceAfter = balanceAfter,
        createTime = createTime,
    )
}

fun VipPriceDto.toDomain(): VipPriceBean {
    return VipPriceBean(
        id = id,
        name = name,
        price = price,
        type = type,
        priority = priority,
        des = des,
        delFlag = delFlag,
        dayScore = dayScore,
        appleProductId = appleProductId,
    )
}

fun ScorePriceDto.toDomain(): ScorePriceBean {
    return ScorePriceBean(
        id = id,
        num = num,
        price = price,
        type = type,
        priority = priority,
        delFlag = delFlag,
        appleProductId = appleProductId,
    )
}

fun WxNativePrepayResultDto.toDomain(): WxNativePrepayResult {
    return WxNativePrepayResult(
        codeUrl = codeUrl,
        orderId = orderId,
        payChannel = payChannel,
    )
}

/**
 * formHtml is copied as received, not parsed or altered here.
 */
fun AlipayWebOrderResultDto.toDomain(): AlipayWebOrderResult {
    return AlipayWebOrderResult(
        formHtml = formHtml,
        orderId = orderId,
        payChannel = payChannel,
    )
}

/**
 * paid and payStatus are copied independently; this mapper does not derive one from the other.
 */
fun PayStatusResultDto.toDomain(): PayStatusResult {
    return PayStatusResult(
        orderId = orderId,
        payStatus = payStatus,
        paid = paid,
        payTime = payTime,
        payChannel = payChannel,
    )
}
