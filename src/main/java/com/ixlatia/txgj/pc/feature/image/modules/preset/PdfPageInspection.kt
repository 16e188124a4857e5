package com.ixlatia.txgj.pc.feature.image.modules.preset

/**
 * PDF 检测结果：总页数 与 是否加密。
 */
internal data class PdfPageInspection(
    val pageCount: Int?,
    val encrypted: Boolean = false,
)
