/*
 * Names the two login methods, WeChat and Phone, as enum constants.
 */
package com.ixlatia.txgj.pc.feature.mine

internal enum class MineLoginMethod {
    WeChat,
    Phone,
}
