/*
 * Models the two shortcut-label styles and picks one from the running JVM's OS name.
 */
package com.ixlatia.txgj.editor.ui

enum class EditorShortcutPlatform {
    Mac,
    Windows;

    val primaryLabel: String get() = if (this == Mac) "⌘" else "Ctrl"
    val label: String get() = if (this == Mac) "macOS" else "Windows"
    internal val profileKey: String get() = if (this == Mac) "mac" else "windows"

    companion object {
        /**
         * A missing os.name defaults to an empty string, so it and any non-mac name, Linux
         * included, resolve to Windows.
         */
        fun detect(): EditorShortcutPlatform {
            val name = System.getProperty("os.name", "")
            return if (name.contains("mac", ignoreCase = true)) Mac else Windows
        }
    }
}
