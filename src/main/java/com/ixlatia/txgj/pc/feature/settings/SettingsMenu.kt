/*
 * Defines the four settings sections, each pairing its display text with an outlined Material
 * icon, so a single value carries everything one menu row and its section show.
 */
package com.ixlatia.txgj.pc.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Reading entries yields the sections in declaration order, so reordering these constants reorders
 * anything built from that list.
 */
enum class SettingsMenu(
    val title: String,
    val subtitle: String,
    val sectionDescription: String,
    val icon: ImageVector,
) {
    Account(
        title = "账号与权益",
        subtitle = "会员、积分和账号安全",
        sectionDescription = "管理会员、积分与账号。",
        icon = Icons.Outlined.AccountCircle,
    ),

    /**
     * This description tells the user that these preferences are saved on this machine.
     */
    Appearance(
        title = "通用",
        subtitle = "外观、首页和保存",
        sectionDescription = "外观、首页和保存偏好会保存到本机。",
        icon = Icons.Outlined.Palette,
    ),

    Privacy(
        title = "隐私与协议",
        subtitle = "协议和隐私政策",
        sectionDescription = "查看服务条款、隐私政策与会员规则。",
        icon = Icons.Outlined.PrivacyTip,
    ),

    About(
        title = "关于与支持",
        subtitle = "版本、更新和客服",
        sectionDescription = "版本、更新、反馈和官方支持入口。",
        icon = Icons.Outlined.Info,
    ),
}
