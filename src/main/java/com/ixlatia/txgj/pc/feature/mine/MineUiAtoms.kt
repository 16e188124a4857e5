/*
 * Provides small Compose pieces: a sized icon tile, a round user avatar and a VIP status label.
 * UserAvatar takes the avatar URL from the session and passes it to rememberRemoteAvatarBitmap.
 * That function downloads the image on the IO dispatcher inside a LaunchedEffect keyed by the URL.
 * The download goes through readLimitedAvatarBytes, which caps the body at 2 MiB. Any failure
 * other than cancellation leaves the bitmap null, so the person icon is shown instead.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.platform.requireHttpUri
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.net.HttpURLConnection
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val MineContentMaxWidth = 840.dp

@Composable
internal fun MineIconBox(
    icon: ImageVector,
    containerColor: Color,
    contentColor: Color,
    size: Dp,
    iconSize: Dp,
) {
    // The icon is centred in a fixed-size surface and has no content description, so it is only
    // decorative.
    Surface(modifier = Modifier.size(size), shape = MaterialTheme.shapes.small, color = containerColor, contentColor = contentColor) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = contentColor)
        }
    }
}

@Composable
internal fun UserAvatar(session: SessionState, modifier: Modifier = Modifier) {
    val appearance = txgjPcTokens().layout
    // A missing user or missing URL becomes an empty string, which the loader skips, so the
    // placeholder stays.
    val avatarBitmap = rememberRemoteAvatarBitmap(session.currentUser?.avatarUrl.orEmpty())
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (avatarBitmap != null) {
            Image(
                bitmap = avatarBitmap,
                contentDescription = "用户头像",
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The placeholder shows while loading, after a failed load and when there is no URL.
            Icon(Icons.Outlined.Person, contentDescription = null, modifier = Modifier.size(appearance.navigationIconSize), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun rememberRemoteAvatarBitmap(avatarUrl: String): ImageBitmap? {
    // Keyed on the URL, so a new URL resets to null and the old image does not linger while the
    // new one loads.
    val avatarBitmap = remember(avatarUrl) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(avatarUrl) {
        val cleanAvatarUrl = avatarUrl.trim()
        if (cleanAvatarUrl.isEmpty()) return@LaunchedEffect
        avatarBitmap.value = withContext(Dispatchers.IO) {
            // Failures yield no bitmap, but cancellation is still propagated.
            try {
                val normalizedUrl = if (cleanAvatarUrl.startsWith("//")) "https:$cleanAvatarUrl" else cleanAvatarUrl
                val avatarUri = requireHttpUri(normalizedUrl, "头像地址无效")
                val bytes = avatarUri.readLimitedAvatarBytes()
                bytes.decodeBoundedImageBitmap(4096)
            } catch (error: Exception) {
                rethrowIfCancellation(error)
                null
            }
        }
    }
    return avatarBitmap.value
}

private fun URI.readLimitedAvatarBytes(): ByteArray {
    val connection = toURL().openConnection().apply {
        connectTimeout = 5_000
        readTimeout = 10_000
    }
    try {
        // Rejects a declared length above 2 MiB. An unknown length of -1 passes here and is caught
        // by the read limit below.
        require(!connection.contentLengthLong.let { it >= 0 && it > 2 * 1024 * 1024 })
        // Reading one byte past the limit lets the next check spot an oversized body even when no
        // length was declared.
        val bytes = connection.getInputStream().use { input -> input.readNBytes(2 * 1024 * 1024 + 1) }
        // An empty or oversized body throws IllegalArgumentException, which the caller turns into
        // a null bitmap.
        require(bytes.isNotEmpty() && bytes.size <= 2 * 1024 * 1024)
        return bytes
    } finally {
        (connection as? HttpURLConnection)?.disconnect()
    }
}

/**
 * The vipType codes matter only when isVip is true. Unknown codes fall back to a generic opened
 * label.
 */
internal fun WalletState.vipStatusText(): String =
    if (isVip) {
        when (vipType) {
            0 -> "终身会员"
            1 -> "年度会员"
            2 -> "月度会员"
            3 -> "日会员"
            else -> "VIP 已开通"
        }
    } else {
        "未开通 VIP"
    }
