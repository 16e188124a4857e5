/*
 * Shares window actions down the Compose tree through a static composition local; reads outside
 * any provider return null.
 */
@file:JvmName("EditorWindowActionsKt")

package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalEditorWindowActions: ProvidableCompositionLocal<EditorWindowActions?> =
    staticCompositionLocalOf { null }
