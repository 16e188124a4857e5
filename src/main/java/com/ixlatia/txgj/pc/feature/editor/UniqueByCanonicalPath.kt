/*
 * Removes files that resolve to the same canonical path, keeping the first occurrences in their
 * original order.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File

internal fun List<File>.uniqueByCanonicalPath(): List<File> = distinctBy { file -> file.canonicalPath }
