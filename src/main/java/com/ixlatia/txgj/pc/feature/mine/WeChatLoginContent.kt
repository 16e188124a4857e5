/*
 * Renders a WeChat QR login panel: a bordered square whose content is picked from the caller's
 * flags, a row beneath it with either a cancel action or a hint plus refresh button, and an
 * optional error line. WeChatLoginSection keeps no state of its own. Every flag and callback comes
 * from the caller, and only the decoded bitmap is remembered across recompositions.
 * WeChatQrMessage is the shared placeholder for every non-image state, showing an icon, a title,
 * an optional description and an optional retry button.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import com.ixlatia.txgj.pc.core.session.WeChatLoginRequest
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder

/**
 * The caller owns the loading, scan and error state. onRefreshAvailability backs both the inline
 * retry button and the refresh icon, so both entry points share one reload path.
 */
@Composable
fun WeChatLoginSection(
    loginRequest: WeChatLoginRequest,
    loading: Boolean,
    qrCodeLoading: Boolean,
    qrCodeScanned: Boolean,
    errorMessage: String?,
    cancelLoginAvailable: Boolean,
    onRefreshAvailability: () -> Unit,
    onCancelWeChatLogin: () -> Unit,
    modifier: Modifier,
) {
    val layout = txgjPcTokens().layout
    // In UI preview mode the panel shows no spinner, image, refresh icon or error text, whatever
    // the other flags say. The cancel button can still appear.
    val uiPreview = DesktopLaunchMode.isUiPreview
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(layout.featureCardDescriptionGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The polite live region lets screen readers announce the box when its content switches
        // between spinner, message and image.
        Surface(
            modifier = Modifier
                .size(layout.loginQrCodeSize)
                .semantics { liveRegion = LiveRegionMode.Polite },
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            border = txgjPcWeakBorder(),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(layout.featureCardVerticalPadding),
                contentAlignment = Alignment.Center,
            ) {
                // Branches are checked top to bottom, so their order sets priority: preview beats
                // loading, loading beats scanned, and scanned beats the image. For example,
                // qrCodeLoading = true with qrCodeScanned = true shows only the spinner.
                when {
                    uiPreview -> WeChatQrMessage(
                        title = "游客预览",
                        description = "正式运行后自动加载二维码",
                    )
                    qrCodeLoading -> CircularProgressIndicator(
                        modifier = Modifier.size(layout.dialogEntryIconSize),
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                    qrCodeScanned -> WeChatQrMessage(
                        title = "扫码成功",
                        description = "请在微信中轻触允许完成登录",
                        scanned = true,
                    )
                    loginRequest.configured -> {
                        // Keyed on the byte array reference, so decoding reruns only when a
                        // different array is passed. An equal but newly allocated array still
                        // triggers a fresh decode.
                        val bitmap = remember(loginRequest.qrCodeImageBytes) {
                            decodeWeChatQrCodeImage(loginRequest.qrCodeImageBytes)
                        }
                        // A null decode result falls through to the failure message rather than
                        // leaving an empty box.
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap,
                                contentDescription = "微信登录二维码",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            WeChatQrMessage(
                                title = "二维码加载失败",
                                description = "",
                                onRetry = onRefreshAvailability.takeIf { !loading },
                            )
                        }
                    }
                    else -> WeChatQrMessage(
                        title = "二维码暂不可用",
                        description = "",
                        onRetry = onRefreshAvailability.takeIf { !loading },
                    )
                }
            }
        }

        Row(
            modifier = Modifier.heightIn(min = layout.editorInspectorActionHeight),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When cancel is available it replaces the hint and the refresh icon entirely, so the
            // two are never shown together.
            if (cancelLoginAvailable) {
                TextButton(
                    onClick = onCancelWeChatLogin,
                ) {
                    Text("放弃微信登录")
                }
            } else {
                Text(
                    text = if (qrCodeLoading && !uiPreview) {
                        "正在加载二维码"
                    } else {
                        "使用微信扫一扫"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Refresh is offered only when a QR image is possible and not yet scanned. It
                // stays visible but disabled while loading, unlike the retry button, which
                // disappears.
                if (!uiPreview && loginRequest.configured && !qrCodeScanned) {
                    IconButton(
                        onClick = onRefreshAvailability,
                        enabled = !loading,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Refresh,
                            contentDescription = "刷新二维码",
                            modifier = Modifier.size(layout.resourceManagerNavigationIconSize),
                        )
                    }
                }
            }
        }

        // A null or blank message renders nothing, so callers can pass an empty string to clear a
        // previous error.
        if (!uiPreview) errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                text = message,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Lays out every non-image panel state. It fills the panel and centers its children vertically
 * with a fixed gap between them.
 */
@Composable
private fun WeChatQrMessage(
    title: String,
    description: String,
    scanned: Boolean = false,
    onRetry: (() -> Unit)? = null,
) {
    val layout = txgjPcTokens().layout
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(
            layout.featureCardTitleGap,
            Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, so it has no content description and the title text carries the
        // meaning. The scanned flag swaps the icon and its tint together.
        Icon(
            imageVector = if (scanned) Icons.Outlined.CheckCircle else Icons.Outlined.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(layout.dialogEntryIconSize),
            tint = if (scanned) {
                MaterialTheme.colorScheme.tertiary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
        )
        // The failure branches pass an empty description, and skipping it here keeps an extra
        // spacing gap from appearing below the title.
        if (description.isNotEmpty()) {
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // A null callback means no retry button is drawn at all.
        if (onRetry != null) {
            TextButton(onClick = onRetry) {
                Icon(
                    imageVector = Icons.Outlined.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(layout.resourceManagerNavigationIconSize),
                )
                Spacer(Modifier.width(layout.featureCardDescriptionGap))
                Text("重试")
            }
        }
    }
}
