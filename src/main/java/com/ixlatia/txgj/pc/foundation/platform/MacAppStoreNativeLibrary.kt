/*
 * Declares the JNA bindings for the store library; every returned Pointer is a native string that
 * must be released through txgj_store_free.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.sun.jna.Library
import com.sun.jna.Pointer

interface MacAppStoreNativeLibrary : Library {
    fun txgj_store_keychain(action: String, payload: String?): Pointer?
    fun txgj_store_begin(request: String): Pointer?
    fun txgj_store_result(operation: String): Pointer?
    fun txgj_store_abandon(operation: String)
    fun txgj_store_free(pointer: Pointer)
    fun txgj_store_home(): Pointer?
}
