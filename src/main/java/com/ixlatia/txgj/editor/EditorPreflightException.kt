/*
 * Raised with preflight warnings, which are joined by newlines into the message.
 */
package com.ixlatia.txgj.editor

class EditorPreflightException(val warnings: List<String>) : RuntimeException(warnings.joinToString("\n"))
