/*
 * Hands off at most one AppContainer under this object's lock. The factory runs outside the lock,
 * so slow dependency creation never holds the monitor. If the owner was closed while the factory
 * ran, the new container is closed at once and create returns null. Closing the owner takes the
 * held container out under the lock and closes it outside the lock.
 */
package com.ixlatia.txgj.pc.appshell

/** Serializes container creation and closes containers created after the owner has been closed. */
class AppContainerOwner : AutoCloseable {
    private var container: AppContainer? = null
    private var closed = false

    fun create(factory: () -> AppContainer): AppContainer? {
        val replacement = factory()
        val accepted = synchronized(this) {
            if (closed) return@synchronized false
            // Only one container may be held at a time; a second create while one is held fails
            // this check.
            check(container == null)
            container = replacement
            true
        }
        if (!accepted) {
            // Closed outside the lock so its resource cleanup does not run while the monitor is
            // held.
            replacement.close()
            return null
        }
        return replacement
    }

    override fun close() {
        val current = synchronized(this) {
            // Repeated close calls return here without touching the container.
            if (closed) return
            closed = true
            container.also { container = null }
        }
        current?.close()
    }
}
