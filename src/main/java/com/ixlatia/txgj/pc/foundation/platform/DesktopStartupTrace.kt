package com.ixlatia.txgj.pc.foundation.platform

import org.slf4j.LoggerFactory

/** Logs startup milestones with the time elapsed since the first mark. */
object DesktopStartupTrace {
    private val logger = LoggerFactory.getLogger(DesktopStartupTrace::class.java)
    private val startedAt = System.nanoTime()

    fun mark(name: String) {
        logger.info("Startup {} at {} ms", name, (System.nanoTime() - startedAt) / 1_000_000)
    }
}
