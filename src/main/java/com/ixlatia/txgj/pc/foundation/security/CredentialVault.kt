package com.ixlatia.txgj.pc.foundation.security

import com.ixlatia.txgj.pc.core.session.StoredCredentials
import java.util.prefs.BackingStoreException

/**
 * Holds at most one credentials item: save replaces it, read returns it, clear removes it.
 */
internal interface CredentialVault {
    /** Stores the given credentials, replacing any stored item. */
    fun save(credentials: StoredCredentials)

    /** Returns null when no item is stored. */
    fun read(): StoredCredentials?

    /** Removes the stored credentials. */
    @Throws(BackingStoreException::class)
    fun clear()
}
