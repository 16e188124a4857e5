package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun EditorColorPanel(
    tools: EditorToolState,
    busy: Boolean,
    shortcuts: EditorShortcuts,
) {
    // The text the user is typing, and the last colour value pushed into that text from the tools.
    var hex by remember { mutableStateOf(tools.colorHex) }
    var publishedHex by remember { mutableStateOf(tools.colorHex) }
    // Keyed on colorHex, so this runs on every colour change. Edits from the field record
    // publishedHex first and are skipped here, so text still being typed is not overwritten.
    // Swaps, resets and slider moves do replace it.
    LaunchedEffect(tools.colorHex) {
        if (tools.colorHex != publishedHex) {
            publishedHex = tools.colorHex
            hex = tools.colorHex
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Two 24dp swatches overlap inside 34dp. The foreground sits top-left and is drawn after
        // the background, so it covers it.
        Box(modifier = Modifier.size(34.dp)) {
            Surface(
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.BottomEnd),
                shape = MaterialTheme.shapes.extraSmall,
                color = tools.backgroundColor,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {}
            Surface(
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.TopStart),
                shape = MaterialTheme.shapes.extraSmall,
                color = tools.color,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {}
        }
        EditorCompactField(
            value = hex,
            onValueChange = { value ->
                hex = value
                parseEditorColor(value)?.let { parsed ->
                    tools.color = parsed
                    // Record the value this edit produced, so the effect above treats it as
                    // already shown.
                    publishedHex = tools.colorHex
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy,
            label = "HEX",
            isError = parseEditorColor(hex) == null,
        )
        EditorIconButton(
            icon = Icons.Outlined.SwapHoriz,
            description = shortcuts.title("\u4ea4\u6362\u524d\u666f / \u80cc\u666f\u8272", EditorShortcutAction.SwapColors),
            onClick = { tools.swapColors() },
            enabled = !busy,
            modifier = Modifier.size(28.dp),
        )
        EditorIconButton(
            icon = Icons.Outlined.RestartAlt,
            description = shortcuts.title("\u9ed8\u8ba4\u9ed1\u767d\u8272", EditorShortcutAction.ResetColors),
            onClick = { tools.resetColors() },
            enabled = !busy,
            modifier = Modifier.size(28.dp),
        )
    }
    // Snapshot for this composition. Every callback below rebuilds from it, keeping the untouched
    // channels and alpha.
    val color = tools.color
    Text(
        text = "HEX：#RRGGBB / #RRGGBBAA",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
    // The order R, G, B must match the rgb array positions that index writes into.
    listOf(
        "R" to color.red,
        "G" to color.green,
        "B" to color.blue,
    ).forEachIndexed { index, (label, value) ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.width(12.dp),
                style = MaterialTheme.typography.labelSmall,
            )
            EditorCompactSlider(
                value = value,
                onValueChange = { next ->
                    val rgb = floatArrayOf(color.red, color.green, color.blue)
                    rgb[index] = next
                    tools.color = Color(rgb[0], rgb[1], rgb[2], color.alpha)
                },
                modifier = Modifier.weight(1f),
                enabled = !busy,
            )
            // Channels are 0..1 floats, shown on a 0..255 scale: 0.5 shows as 127.5, and typing
            // 255 stores 1.0.
            EditorNumericField(
                label = "",
                value = value * 255,
                onValueChange = { next ->
                    val rgb = floatArrayOf(color.red, color.green, color.blue)
                    rgb[index] = next / 255f
                    tools.color = Color(rgb[0], rgb[1], rgb[2], color.alpha)
                },
                modifier = Modifier.width(43.dp),
                enabled = !busy,
                range = 0f..255f,
                restoreFocusOnDone = tools::requestCanvasFocus,
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "A",
            modifier = Modifier.width(12.dp),
            style = MaterialTheme.typography.labelSmall,
        )
        EditorCompactSlider(
            value = color.alpha,
            onValueChange = {
                tools.color = Color(color.red, color.green, color.blue, it)
            },
            modifier = Modifier.weight(1f),
            enabled = !busy,
        )
        // Alpha is shown as a percentage: 0.5 shows as 50, and typing 25 stores 0.25.
        EditorNumericField(
            label = "",
            value = color.alpha * 100,
            onValueChange = {
                tools.color = Color(color.red, color.green, color.blue, it / 100f)
            },
            modifier = Modifier.width(55.dp),
            enabled = !busy,
            range = 0f..100f,
            unit = "%",
            restoreFocusOnDone = tools::requestCanvasFocus,
        )
    }
}
