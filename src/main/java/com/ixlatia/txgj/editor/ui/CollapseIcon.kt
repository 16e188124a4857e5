/*
 * Draws the fold arrow for a layer group row from a shared set of collapsed layer ids; as a
 * composable function type it can be passed where content is expected.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.editor.EditorLayer

/** 组的折叠 affordance:折叠时 ChevronRight(▶),展开时 ExpandMore(▼)。 */
internal class CollapseIcon(
    private val layer: EditorLayer,
    private val collapsed: MutableState<Set<String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading collapsed.value here makes the icon recompose whenever the set is replaced.
        val vector = if (collapsed.value.contains(layer.id)) Icons.Outlined.ChevronRight
        else Icons.Outlined.ExpandMore
        Icon(
            vector, "折叠 / 展开图层组", Modifier.size(15.dp),
        )
    }
}
