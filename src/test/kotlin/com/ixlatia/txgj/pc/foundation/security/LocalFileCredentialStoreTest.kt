/*
 * Tests the file-backed credential store in a JUnit temporary directory: saving, reading back
 * through new store instances, clearing, blocking restore, and refusing invalid credentials.
 * Separate instances over one directory share state only through session-v1.json, so a fresh
 * instance reading the data shows it was persisted.
 */
package com.ixlatia.txgj.pc.foundation.security

import com.ixlatia.txgj.pc.core.session.CredentialClearResult
import com.ixlatia.txgj.pc.core.session.StoredCredentials
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class LocalFileCredentialStoreTest {
    @TempDir
    lateinit var directory: Path

    @Test
    fun `saved credentials read back in a new store and are gone after clear`() = runBlocking {
        // The second save replaces the first, so only tok-2 is expected back.
        LocalFileCredentialStore(directory).save(StoredCredentials(token = "  tok-1 ", userId = 11))
        LocalFileCredentialStore(directory).save(StoredCredentials(token = "tok-2", userId = 12))

        val store = LocalFileCredentialStore(directory)
        assertEquals(StoredCredentials(token = "tok-2", userId = 12), store.read())
        val file = directory.resolve("session-v1.json")
        // Permissions are checked only where the file system reports POSIX permissions; there,
        // only the owner may read and write the file.
        if (runCatching { Files.getPosixFilePermissions(file) }.isSuccess) {
            assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file))
        }

        // clear reports Complete, and the file is deleted.
        assertEquals(CredentialClearResult.Complete, store.clear())
        assertNull(LocalFileCredentialStore(directory).read())
        assertFalse(file.exists())
    }

    @Test
    fun `blocked restore hides saved credentials until the next save`() = runBlocking {
        val store = LocalFileCredentialStore(directory)
        store.save(StoredCredentials(token = "tok-1", userId = 11))
        // After blockRestore, read returns null although credentials were saved; the next save
        // lifts the block.
        store.blockRestore()
        assertNull(store.read())

        store.save(StoredCredentials(token = "tok-3", userId = 13))
        assertEquals(StoredCredentials(token = "tok-3", userId = 13), store.read())
    }

    @Test
    fun `invalid credentials are refused without revealing the token`() = runBlocking {
        val store = LocalFileCredentialStore(directory)
        val error = assertFailsWith<IllegalStateException> {
            store.save(StoredCredentials(token = "secret-token", userId = 0))
        }
        // The message names only the exception type, so the token does not appear in it.
        assertEquals("登录信息保存失败（IllegalArgumentException）", error.message)
        assertNull(store.read())
    }
}
