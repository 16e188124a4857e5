package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.UserScoreFlowBean

/**
 * A stateless singleton, so one instance can map every score-flow item.
 */
private object KtorBillingGatewayScoreFlowDtoToDomain : (UserScoreFlowDto) -> UserScoreFlowBean {
    override fun invoke(flow: UserScoreFlowDto): UserScoreFlowBean = flow.toDomain()
}
