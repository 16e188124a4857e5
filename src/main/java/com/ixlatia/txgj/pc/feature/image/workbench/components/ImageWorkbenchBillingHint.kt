/*
 * Builds the points-billing hint for the image workbench: a small info icon, a primary-tinted help
 * icon whose tooltip carries the billing text, and the text itself. The text is chosen from the
 * feature's required scores and the context's billing totals. The command bar feeds
 * billingHintText's result into ImageWorkbenchBillingHint.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext

@Composable
internal fun BillingHintIcon() {
    Icon(
        imageVector = Icons.Outlined.Info,
        contentDescription = "积分说明，悬停查看",
        modifier = Modifier.padding(2.dp).size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
    )
}

@Composable
internal fun ImageWorkbenchBillingHint(
    text: String,
    modifier: Modifier = Modifier,
) {
    ImageWorkbenchTooltip(
        text = text,
        modifier = modifier,
    ) {
        Icon(
            imageVector = Icons.Outlined.HelpOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(16.dp),
        )
    }
}

/**
 * Branches are checked top to bottom and the first match wins. A feature whose normal and VIP
 * scores are both zero always reads as free before the member-free case is tried. Otherwise a
 * billingTotalScore of 0 gives the member-free text. AI batch features show unit and total.
 * Example: billingUnitScore 2 and billingTotalScore 6 give the per-image line with 2 and 6. Non-AI
 * features add the member-free suffix when vipRequiredScore is 0.
 */
internal fun ImageWorkbenchContext.billingHintText(): String {
    return when {
        feature.requiredScore == 0 && feature.vipRequiredScore == 0 -> "免积分"
        billingTotalScore == 0 -> "会员免积分"
        feature.isAiFeature && feature.batchSupported -> "$billingUnitScore 积分/张 · 本次消耗 $billingTotalScore 积分"
        feature.isAiFeature -> "消耗 $billingTotalScore 积分/次"
        else -> buildString {
            append("消耗 $billingTotalScore 积分/次")
            if (feature.vipRequiredScore == 0) {
                append(" · 会员免积分")
            }
        }
    }
}
