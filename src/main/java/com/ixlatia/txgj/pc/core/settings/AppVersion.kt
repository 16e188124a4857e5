/*
 * Pairs a numeric version code with its display name.
 */
package com.ixlatia.txgj.pc.core.settings

internal data class AppVersion(val code: Int, val name: String)
