/*
 * Holds one navigation entry's key, title and vector icon as an immutable value.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class AppNavigationItemSpec(
    val key: String,
    val title: String,
    val icon: ImageVector
)
