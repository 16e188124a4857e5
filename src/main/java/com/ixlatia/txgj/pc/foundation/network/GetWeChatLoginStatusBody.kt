/*
 * Decodes a login-status response into HttpResult through the client's content conversion, and
 * typeInfo keeps the generic argument.
 */
package com.ixlatia.txgj.pc.foundation.network

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo

internal class GetWeChatLoginStatusBody {
    /**
     * A null body makes the cast throw.
     */
    suspend operator fun invoke(response: HttpResponse): HttpResult<WeChatLoginStatusResultDto> =
        response.call.bodyNullable(
            typeInfo<HttpResult<WeChatLoginStatusResultDto>>(),
        ) as HttpResult<WeChatLoginStatusResultDto>
}
