package com.ixlatia.txgj.pc.foundation.platform

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assumptions.assumeTrue

/**
 * Points user.home, and so DesktopAppPaths.dataDirectory, at a temporary folder before the app
 * paths are first read, so tests never touch a real ~/.txgj-pc.
 */
internal object TemporaryAppHome {
    private val home: Path by lazy {
        Files.createTempDirectory("txgj-home-").also { System.setProperty("user.home", it.toString()) }
    }

    /** Skips the calling test when the app paths were fixed elsewhere before this ran. */
    fun dataDirectory(): Path {
        home
        val dataDirectory = DesktopAppPaths.dataDirectory
        assumeTrue(dataDirectory.startsWith(home), "DesktopAppPaths was initialised outside a temporary home")
        return dataDirectory
    }
}
