package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorPreview
import com.ixlatia.txgj.editor.toImageBitmap

// The layer thumbnail composable: draws the preview bitmap over a checkerboard,
// or the layer type's icon, inside a bordered box.
@Composable
private fun LayerThumbnail(
    layer: EditorLayer,
    preview: EditorPreview?,
    selected: Boolean
) {
    // Keyed on preview so the conversion reruns only when the preview changes; a null preview
    // yields the icon branch.
    val bitmap = remember(preview) { preview?.toImageBitmap() }
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(MaterialTheme.shapes.extraSmall)
            .border(1.dp, borderColor, MaterialTheme.shapes.extraSmall),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null) {
            Canvas(
                modifier = Modifier.fillMaxSize(),
                onDraw = {
                    var y = 0f
                    while (y < size.height) {
                        var x = 0f
                        // Edge cells may run past the width or height when it isn't a multiple of
                        // 8; the Box's clip trims them.
                        while (x < size.width) {
                            // Cells are 8 pixels (not dp) wide, and parity of the column plus row
                            // index alternates the two greys: x=8,y=0 gives 1 (darker), x=8,y=8
                            // gives 2 (lighter).
                            val cellIndex = ((x / 8f).toInt() + (y / 8f).toInt())
                            drawRect(
                                color = if (cellIndex % 2 == 0) Color(0xFFF2F2F2) else Color(0xFFE8E8E8),
                                topLeft = Offset(x, y),
                                size = Size(8f, 8f)
                            )
                            x += 8f
                        }
                        y += 8f
                    }
                }
            )
            // Drawn after the Canvas so it sits on top and transparent pixels show the
            // checkerboard; the 1.dp padding keeps it inside the border.
            Image(
                bitmap = bitmap,
                contentDescription = layer.name,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(1.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Icon(
                imageVector = layerIcon(layer.type),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
