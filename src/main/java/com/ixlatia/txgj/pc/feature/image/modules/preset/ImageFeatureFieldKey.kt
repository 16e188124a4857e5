/*
 * Wraps a field key string and rejects blank values at construction.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

@JvmInline
value class ImageFeatureFieldKey(val value: String) {
    init {
        require(value.isNotBlank()) { "图片功能字段 key 不能为空" }
    }
}
