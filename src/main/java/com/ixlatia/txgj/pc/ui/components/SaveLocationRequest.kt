/*
 * Holds one prompt's initial choices and error text, plus the deferred that confirm awaits.
 */
package com.ixlatia.txgj.pc.ui.components

import java.io.File
import kotlinx.coroutines.CompletableDeferred

class SaveLocationRequest(val directory: File, val createIfMissing: Boolean, val rememberDirectory: Boolean, val error: String?, val result: CompletableDeferred<File?> = CompletableDeferred())
