/*
 * Renders a result section title as a single line of titleSmall text in the onSurface color.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun ImageWorkbenchResultSectionTitle(
    text: String,
    modifier: Modifier = Modifier
) {
    // With wrapping off and one line allowed, an overlong title ends in an ellipsis instead of
    // growing taller.
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis
    )
}
