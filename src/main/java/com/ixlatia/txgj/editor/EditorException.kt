/*
 * Signals editor failures as unchecked exceptions with an optional cause.
 */
package com.ixlatia.txgj.editor

class EditorException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
