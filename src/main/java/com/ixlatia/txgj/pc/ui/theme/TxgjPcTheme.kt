/*
 * Defines the app's Material 3 theme: fixed light and dark color schemes, a shape scale, a type
 * scale and a composition local that carries the TxgjPcTokens object. TxgjPcTheme provides the
 * tokens, then wraps the content in MaterialTheme. The helper functions read
 * MaterialTheme.colorScheme and the tokens' state alphas to build colors and borders, so they
 * resolve correctly only when called inside TxgjPcTheme.
 */
package com.ixlatia.txgj.pc.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Light palette with hand-picked values for each role passed; any role not passed keeps the
 * library's baseline value. Its primary is the dark scheme's inversePrimary and the other way
 * round, so the two schemes mirror each other.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF3E5F8A),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE8EDF5),
    onPrimaryContainer = Color(0xFF243B5A),
    inversePrimary = Color(0xFFA7BDDC),
    secondary = Color(0xFF5D5D5D),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFEDEDED),
    onSecondaryContainer = Color(0xFF1F1F1F),
    tertiary = Color(0xFF087A55),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFC8F2DF),
    onTertiaryContainer = Color(0xFF002114),
    error = Color(0xFFB3261E),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    background = Color(0xFFFCFCFC),
    onBackground = Color(0xFF202020),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF202020),
    surfaceVariant = Color(0xFFF0F0F0),
    onSurfaceVariant = Color(0xFF616161),
    outline = Color(0xFF8A8A8A),
    outlineVariant = Color(0xFFE0E0E0),
    inverseSurface = Color(0xFF303030),
    inverseOnSurface = Color(0xFFF5F5F5),
    surfaceTint = Color(0xFF616161),
    surfaceBright = Color(0xFFFFFFFF),
    scrim = Color(0xFF000000),
    surfaceDim = Color(0xFFDDDDDD),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFFAFAFA),
    surfaceContainer = Color(0xFFF5F5F5),
    surfaceContainerHigh = Color(0xFFEFEFEF),
    surfaceContainerHighest = Color(0xFFE7E7E7)
)

/**
 * Dark counterpart of LightColorScheme. TxgjPcTheme picks between the two only through its
 * darkTheme flag; nothing here follows the system setting.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFA7BDDC),
    onPrimary = Color(0xFF19304D),
    primaryContainer = Color(0xFF2B3B50),
    onPrimaryContainer = Color(0xFFDEE8F5),
    inversePrimary = Color(0xFF3E5F8A),
    secondary = Color(0xFFCACACA),
    onSecondary = Color(0xFF2E2E2E),
    secondaryContainer = Color(0xFF424242),
    onSecondaryContainer = Color(0xFFE7E7E7),
    tertiary = Color(0xFF67DDB0),
    onTertiary = Color(0xFF003825),
    tertiaryContainer = Color(0xFF005239),
    onTertiaryContainer = Color(0xFF86F7C9),
    error = Color(0xFFF2B8B5),
    onError = Color(0xFF601410),
    errorContainer = Color(0xFF8C1D18),
    onErrorContainer = Color(0xFFF9DEDC),
    background = Color(0xFF141414),
    onBackground = Color(0xFFE8E8E8),
    surface = Color(0xFF1C1C1C),
    onSurface = Color(0xFFE8E8E8),
    surfaceVariant = Color(0xFF404040),
    onSurfaceVariant = Color(0xFFBFBFBF),
    outline = Color(0xFF858585),
    outlineVariant = Color(0xFF414141),
    inverseSurface = Color(0xFFE5E5E5),
    inverseOnSurface = Color(0xFF303030),
    surfaceTint = Color(0xFFCACACA),
    surfaceBright = Color(0xFF3B3B3B),
    scrim = Color(0xFF000000),
    surfaceDim = Color(0xFF141414),
    surfaceContainerLowest = Color(0xFF101010),
    surfaceContainerLow = Color(0xFF1C1C1C),
    surfaceContainer = Color(0xFF222222),
    surfaceContainerHigh = Color(0xFF2C2C2C),
    surfaceContainerHighest = Color(0xFF373737)
)

/**
 * The medium, large and extraLarge sizes all share 8.dp, so larger Material components get no
 * rounder corners than medium ones.
 */
private val TxgjShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(8.dp)
)

/**
 * Only the styles listed are overridden; any other style, such as bodyLarge or displayLarge, keeps
 * the Material 3 default.
 */
private val TxgjTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        lineHeight = 34.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 28.sp
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        lineHeight = 24.sp
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
        lineHeight = 21.sp
    ),
    titleSmall = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 17.sp
    ),
    labelMedium = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp
    ),
    labelSmall = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        lineHeight = 15.sp
    )
)

/**
 * Static local whose default lambda builds a plain TxgjPcTokens(), so readers outside TxgjPcTheme
 * still get a value instead of failing. Because it is static, a new provided value recomposes the
 * whole subtree, not only the readers.
 */
private val LocalTxgjPcTokens = staticCompositionLocalOf { TxgjPcTokens() }

/**
 * Returns the tokens from the nearest provider, or the default-constructed ones when no
 * TxgjPcTheme encloses the caller.
 */
@Composable
fun txgjPcTokens(): TxgjPcTokens = LocalTxgjPcTokens.current

@Composable
fun txgjPcSettingsIconColor(enabled: Boolean = true): Color {
    // Reads only the state group of the tokens for its alpha factors.
    val state = txgjPcTokens().state
    // The opaque onSurfaceVariant gets its alpha replaced by a product. For example, a
    // settingsIconAlpha of 0.8 and a disabledContentAlpha of 0.4 give 0.8 when enabled and 0.32
    // when disabled.
    return MaterialTheme.colorScheme.onSurfaceVariant.copy(
        alpha = state.settingsIconAlpha * (if (enabled) 1f else state.disabledContentAlpha)
    )
}

// Selection wins over hover; hover only applies to enabled surfaces.
@Composable
fun txgjPcInteractiveSurfaceColors(
    enabled: Boolean = true,
    hovered: Boolean = false,
    selected: Boolean = false
): TxgjPcInteractiveSurfaceColors {
    val scheme = MaterialTheme.colorScheme
    val state = txgjPcTokens().state
    // Applied to the non-selected content colors, and to the selected content colors when the
    // surface is disabled.
    val contentAlpha = if (enabled) 1f else state.disabledContentAlpha
    val container = when {
        // Selection does not check enabled, so a disabled selected surface keeps the tinted
        // primaryContainer fill.
        selected -> scheme.primaryContainer.copy(alpha = state.selectedContainerAlpha)
        hovered && enabled -> scheme.surfaceContainerHigh.copy(alpha = state.hoverContainerAlpha)
        else -> scheme.surface
    }
    // A disabled selected surface skips the primary border and falls to the dimmed outlineVariant
    // branch.
    val border = when {
        selected && enabled -> scheme.primary.copy(alpha = state.hoverBorderAlpha)
        hovered && enabled -> scheme.outline
        else -> scheme.outlineVariant.copy(
            alpha = if (enabled) state.weakBorderAlpha else state.disabledContentAlpha
        )
    }
    // Selected and disabled content uses dimmed onSurface, not onPrimaryContainer, even though the
    // fill stays primaryContainer.
    val content = if (selected && enabled) {
        scheme.onPrimaryContainer
    } else {
        scheme.onSurface.copy(alpha = contentAlpha)
    }
    val secondaryContent = if (selected && enabled) {
        // Secondary text is set a little lighter than the main content on the selected fill.
        scheme.onPrimaryContainer.copy(alpha = 0.82f)
    } else {
        scheme.onSurfaceVariant.copy(alpha = contentAlpha)
    }
    // Arguments are positional, so this order must match the constructor of
    // TxgjPcInteractiveSurfaceColors.
    return TxgjPcInteractiveSurfaceColors(container, content, secondaryContent, border)
}

@Composable
fun txgjPcWeakBorder(): BorderStroke {
    val state = txgjPcTokens().state
    // One-pixel-density stroke in the same color as the enabled, unhovered, unselected border from
    // txgjPcInteractiveSurfaceColors.
    return BorderStroke(
        1.dp,
        MaterialTheme.colorScheme.outlineVariant.copy(alpha = state.weakBorderAlpha)
    )
}

/**
 * Root wrapper that provides the tokens first, so that the helpers called within content can read
 * both the tokens and the MaterialTheme values. darkTheme defaults to false, giving the light
 * scheme unless a caller passes true.
 */
@Composable
fun TxgjPcTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalTxgjPcTokens provides TxgjPcTokens()
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
            shapes = TxgjShapes,
            typography = TxgjTypography,
            content = content
        )
    }
}
