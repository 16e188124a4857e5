package com.ixlatia.txgj.pc.foundation.config

/**
 * Where the program's servers are. -Dtxgj.server.bus or TXGJ_SERVER_BUS (business server),
 * -Dtxgj.server.files or TXGJ_SERVER_FILES (file server) and -Dtxgj.server.wechat or
 * TXGJ_SERVER_WECHAT (WeChat QR sign-in) point them at another server, e.g. a local stand-in;
 * without them the built-in addresses stand.
 */
object ServerAddresses {
    val bus: String
        get() = configured("bus", "TXGJ_SERVER_BUS") ?: "https://bus.example/"

    val files: String
        get() = configured("files", "TXGJ_SERVER_FILES") ?: "https://files.example/"

    /**
     * With the WeChat setting, the URL keeps its path and query on the configured server, so
     * "https://open.weixin.qq.com/connect/qrcode/U" becomes "<server>/connect/qrcode/U".
     */
    fun weChat(url: String): String =
        configured("wechat", "TXGJ_SERVER_WECHAT")?.plus(url.substringAfter("://").substringAfter('/', "")) ?: url

    // A set value always ends with one slash, so paths can be appended directly.
    private fun configured(name: String, environmentName: String): String? =
        (System.getProperty("txgj.server.$name") ?: System.getenv(environmentName))
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { it.trimEnd('/') + "/" }
}
