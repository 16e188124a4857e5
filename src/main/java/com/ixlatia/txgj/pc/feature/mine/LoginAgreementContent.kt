/*
 * Renders one centered line of agreement text in which two bracketed spans are clickable links,
 * each calling its own callback. Both link spans share one TextLinkStyles built from the current
 * MaterialTheme colors, so the links follow theme changes when this recomposes.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

@Composable
fun LoginAgreementContent(
    onOpenUserTerms: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val linkColor = MaterialTheme.colorScheme.primary
    // A focused link switches to the primary-container color pair, so keyboard focus shows as a
    // filled background rather than only a color change.
    val focusedLinkStyle = SpanStyle(
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        background = MaterialTheme.colorScheme.primaryContainer,
    )
    // Hovering recolors the link to the primary color.
    val hoveredLinkStyle = SpanStyle(color = linkColor)
    // Links that are neither hovered nor focused use the same color as the surrounding text and
    // stand out only by their underline.
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textDecoration = TextDecoration.Underline,
        ),
        focusedStyle = focusedLinkStyle,
        hoveredStyle = hoveredLinkStyle,
    )

    Text(
        text = buildAnnotatedString {
            append("登录即表示同意")
            // The tag only labels the annotation; a click goes through linkInteractionListener,
            // which calls onOpenUserTerms.
            withLink(
                link = LinkAnnotation.Clickable(
                    tag = "user-terms",
                    styles = linkStyles,
                    linkInteractionListener = { onOpenUserTerms() },
                ),
            ) {
                append("《用户协议》")
            }
            append("和")
            withLink(
                link = LinkAnnotation.Clickable(
                    tag = "privacy-policy",
                    styles = linkStyles,
                    linkInteractionListener = { onOpenPrivacyPolicy() },
                ),
            ) {
                append("《隐私政策》")
            }
        },
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}
