package com.ixlatia.txgj.pc.foundation.security

import com.sun.jna.Library
import com.sun.jna.Pointer

/** JNA binding for releasing CoreFoundation references. */
internal interface MacOsCoreFoundation : Library {
    /**
     * Drops one reference; each item reference handed back by a Security call needs exactly one
     * release.
     */
    fun CFRelease(value: Pointer)
}
