/*
 * Renders a tappable captcha tile that shows a spinner while loading, the decoded captcha image
 * when one decodes, or a refresh prompt otherwise. The caller owns the loading flag and the
 * captcha bean. The tile only decodes the bean's base64 image and calls onRefresh when tapped.
 * Decoding goes through decodeCaptchaImage, and its result is cached per encoded string.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.network.PhoneRegisterCaptchaBean
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.util.Base64

@Composable
fun PhoneCaptchaPreview(
    captcha: PhoneRegisterCaptchaBean?,
    loading: Boolean,
    enabled: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    val encoded = captcha?.normalizedImageBase64
    // Keyed on the encoded string, so decoding reruns only when that text changes. A null, empty
    // or undecodable string yields null, and the tile shows the refresh prompt.
    val bitmap = remember(encoded) {
        encoded?.takeIf { it.isNotEmpty() }?.decodeCaptchaImage()
    }
    // Clicks are disabled while loading, so onRefresh cannot fire again before the pending load
    // ends.
    Surface(
        onClick = onRefresh,
        enabled = enabled && !loading,
        modifier = modifier.semantics {
            // Uses the same precedence as the body below. The polite live region lets screen
            // readers announce changes, such as going from loading to loaded.
            contentDescription = when {
                loading -> "正在加载图形验证码"
                bitmap != null -> "图形验证码，点击刷新"
                else -> "图形验证码加载失败，点击刷新"
            }
            liveRegion = LiveRegionMode.Polite
            role = Role.Button
        },
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = tokens.state.mutedContainerAlpha),
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Loading is checked first, so an earlier bitmap is hidden behind the spinner during a
            // refresh.
            when {
                loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                }

                bitmap != null -> {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "图形验证码",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        contentScale = ContentScale.Fit,
                    )
                }

                else -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No description here, since the adjacent text and the Surface's semantics
                        // already label the action.
                        Icon(
                            imageVector = Icons.Outlined.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Text(text = "刷新", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}

// Strips an optional data-URI prefix and decodes the payload, rejecting oversized input.
private fun String.decodeCaptchaImage(): ImageBitmap? {
    // substringAfter returns the whole string when the delimiter is missing, so
    // "data:image/png;base64,AAAA" and plain "AAAA" both give "AAAA".
    val raw = substringAfter("base64,", this).trim()
    if (raw.isEmpty() || raw.length > 524_288) return null
    // Any exception becomes null instead of reaching composition. This covers invalid base64
    // characters, a failed require and a decode failure.
    return runCatching {
        val bytes = Base64.getDecoder().decode(raw)
        // The byte cap is three quarters of the character cap, matching base64's 4-to-3 ratio:
        // 524,288 characters decode to at most 393,216 bytes.
        require(bytes.isNotEmpty() && bytes.size <= 393_216)
        bytes.decodeBoundedImageBitmap(1024)
    }.getOrNull()
}
