/*
 * Renders an HTML string as read-only rich text, themed from MaterialTheme, with links opened in
 * the desktop browser. A RichTextState is configured once per colour scheme and typography, then
 * reloaded whenever the HTML changes: every paragraph is forced to start alignment and heading
 * paragraphs get title-sized text. Link clicks go through a UriHandler provided to RichText, and a
 * failed open shows an error on the app message host.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.mohamedrejeb.richeditor.annotation.ExperimentalRichTextApi
import com.mohamedrejeb.richeditor.model.HeadingStyle
import com.mohamedrejeb.richeditor.model.RichTextState
import com.mohamedrejeb.richeditor.paragraph.type.ListMarkerStyleBehavior
import com.mohamedrejeb.richeditor.ui.material3.RichText
import com.ixlatia.txgj.pc.foundation.platform.DesktopBrowser
import kotlinx.coroutines.launch

@OptIn(ExperimentalRichTextApi::class)
@Composable
fun AppHtmlText(
    html: String,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // Link and code-span colours are read only here, so they follow the theme only because the
    // theme values are the remember keys.
    val state = remember(colorScheme, typography) {
        RichTextState().apply {
            config.linkColor = colorScheme.primary
            config.linkTextDecoration = TextDecoration.Underline
            config.codeSpanColor = colorScheme.onSurface
            config.codeSpanBackgroundColor = colorScheme.surfaceContainer
            config.codeSpanStrokeColor = colorScheme.outlineVariant
            config.listMarkerStyleBehavior = ListMarkerStyleBehavior.AlwaysDefault
        }
    }

    // remember is used only to run these steps once per state and html pair. setHtml must come
    // first so the styles apply to the new text.
    remember(state, html) {
        state.apply {
            setHtml(html)
            // Select the whole text and force start alignment on every paragraph.
            selection = TextRange(0, annotatedString.length)
            addParagraphStyle(ParagraphStyle(textAlign = TextAlign.Start))
            // Runs last because it moves the selection and finally resets it to zero.
            applyAppHeadingStyles(state, typography, colorScheme.onSurface)
        }
    }

    val messageHost = LocalAppMessageHost.current
    val coroutineScope = rememberCoroutineScope()
    val uriHandler = remember(messageHost, coroutineScope) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // A failure is reported through a Result. showMessage suspends, so it is launched
                // in the composition's scope, and a fixed text is used when the exception has no
                // message.
                DesktopBrowser.open(uri).onFailure { exception ->
                    coroutineScope.launch {
                        messageHost.showMessage(
                            message = exception.message ?: "无法打开链接，请稍后重试",
                            type = AppMessageType.Error,
                        )
                    }
                }
            }
        }
    }
    // Link clicks inside RichText resolve LocalUriHandler, so they reach the handler above.
    CompositionLocalProvider(LocalUriHandler provides uriHandler) {
        RichText(
            state = state,
            modifier = modifier,
            color = colorScheme.onSurfaceVariant,
            style = typography.bodyMedium,
        )
    }
}

/**
 * Iterates over a copy of the paragraph ranges because styling edits the state. Empty ranges and
 * Normal paragraphs are skipped; H1 to H6 get colour and font size as a span over the paragraph,
 * plus the heading's line height.
 */
private fun applyAppHeadingStyles(
    state: RichTextState,
    typography: Typography,
    color: Color,
) {
    state.annotatedString.paragraphStyles.toList().forEach { paragraphRange ->
        if (paragraphRange.start == paragraphRange.end) return@forEach

        // Putting the caret inside the paragraph makes currentHeadingStyle report it: for range
        // 10..25 the caret goes to 11.
        state.selection = TextRange(paragraphRange.start + 1)
        val textStyle = when (state.currentHeadingStyle) {
            HeadingStyle.H1 -> typography.titleLarge
            HeadingStyle.H2 -> typography.titleMedium
            HeadingStyle.H3,
            HeadingStyle.H4,
            HeadingStyle.H5,
            HeadingStyle.H6 -> typography.titleSmall

            HeadingStyle.Normal -> return@forEach
        }

        // Apply the heading's size and colour as a span, and its line height as a paragraph style.
        state.addSpanStyle(
            spanStyle = SpanStyle(
                color = color,
                fontSize = textStyle.fontSize,
            ),
            textRange = TextRange(paragraphRange.start, paragraphRange.end),
        )
        // The caret is set again so the line height targets this same paragraph.
        state.selection = TextRange(paragraphRange.start + 1)
        state.addParagraphStyle(ParagraphStyle(lineHeight = textStyle.lineHeight))
    }

    // Leaves the state with an empty selection at the start.
    state.selection = TextRange.Zero
}
