/*
 * Composition local that gives descendants the editor's AWT window, null when none is provided.
 */
@file:JvmName("EditorCanvasInputKt")

package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Window

val LocalEditorWindow = staticCompositionLocalOf<Window?> { null }
