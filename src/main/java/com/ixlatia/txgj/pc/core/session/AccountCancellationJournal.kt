/*
 * Reads, writes and clears a stored pending account cancellation; read returns null when nothing
 * is stored.
 */
package com.ixlatia.txgj.pc.core.session

import java.util.prefs.BackingStoreException

/** 持久化恢复日志。 */
interface AccountCancellationJournal {
    fun read(): PendingAccountCancellation?
    fun write(pending: PendingAccountCancellation)
    @Throws(BackingStoreException::class)
    fun clear()
}
