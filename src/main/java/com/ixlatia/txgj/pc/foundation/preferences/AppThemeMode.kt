/*
 * Theme choices, each pairing a stored id with a display label; fromId returns null for null or
 * unknown ids.
 */
package com.ixlatia.txgj.pc.foundation.preferences

enum class AppThemeMode(
    val id: String,
    val displayName: String
) {
    System("system", "跟随系统"),
    Light("light", "浅色"),
    Dark("dark", "深色");

    companion object {
        fun fromId(id: String?): AppThemeMode? = entries.firstOrNull { it.id == id }
    }
}
