/*
 * Downloads the QR code image for a uuid through the address that ServerAddresses.weChat returns,
 * and yields the raw bytes or an error carrying the HTTP status.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class FetchWeChatQrCodeImage(
    private val uuid: String,
    private val gateway: KtorAuthGateway,
) {
    suspend operator fun invoke(): AppResult<ByteArray> {
        // Encoding keeps characters such as "/" or "?" in the uuid from splitting the path.
        val encodedUuid = URLEncoder.encode(uuid, StandardCharsets.UTF_8)
        val response = gateway.client.get(ServerAddresses.weChat("https://open.weixin.qq.com/connect/qrcode/$encodedUuid"))
        return if (response.status.isSuccess()) {
            // The image body is read with a cap of 5 MiB.
            val bytes = with(gateway) { response.readLimitedBytes(5242880) }
            // A 2xx reply with an empty body still fails, with code -1.
            if (bytes.isNotEmpty()) {
                AppResult.Success(bytes)
            } else {
                AppResult.Error(-1, "响应数据为空")
            }
        } else {
            AppResult.Error(response.status.value, "请求失败")
        }
    }
}
