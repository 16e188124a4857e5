/*
 * Persists one user id and token as a versioned JSON record in a private directory, guarded so
 * that a revoked session cannot come back. Every public operation runs through withStoreIo, which
 * switches to the IO dispatcher, prepares the directory and holds an exclusive lock on a lock file
 * for the whole action. The restore-block marker is the shared state: save writes it first and
 * deletes it only after the new credential file is verified, read returns null while it exists,
 * and clear writes it before deleting files. Byte arrays holding the token are zeroed after use.
 */
package com.ixlatia.txgj.pc.foundation.security

import com.ixlatia.txgj.pc.core.session.CredentialClearResult
import com.ixlatia.txgj.pc.core.session.CredentialStore
import com.ixlatia.txgj.pc.core.session.StoredCredentials
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

/**
 * 写入先使用同目录 pending 文件并 fsync，再执行同文件系统内的原子替换；撤销时先写
 * 持久恢复屏障，再删除凭据和 pending，上述顺序保证任一阶段崩溃后都不会把已撤销会话残
 * 留恢复回来。
 */
internal class LocalFileCredentialStore(
    private val directory: Path = DesktopAppPaths.dataDirectory.resolve("security"),
) : CredentialStore {
    /**
     * Live credential file; read trusts it only when no restore-block marker exists.
     */
    private val credentialFile: Path = directory.resolve("session-v1.json")

    private val pendingFile: Path = directory.resolve("session-v1.pending.json")

    private val restoreBlockFile: Path = directory.resolve("restore-blocked-v1")

    private val lockFile: Path = directory.resolve("session-v1.lock")

    /**
     * True only on file systems exposing the POSIX attribute view; elsewhere no permissions are
     * set on the directory or files.
     */
    private val supportsPosix: Boolean =
        FileSystems.getDefault().supportedFileAttributeViews().contains("posix")

    override suspend fun save(credentials: StoredCredentials) =
        withStoreIo("保存") {
            // The token is trimmed before validation and storage, so " abc " is saved as "abc" and
            // later compared as "abc".
            val normalized = credentials.copy(token = credentials.token.trim())
            requireValid(normalized)
            val payload = Json.encodeToString(
                LocalCredentialRecord.serializer(),
                LocalCredentialRecord(
                    version = CREDENTIAL_RECORD_VERSION,
                    userId = normalized.userId,
                    token = normalized.token,
                ),
            ).toByteArray(Charsets.UTF_8)
            try {
                require(payload.size <= MAX_CREDENTIALS_BYTES)
                // Blocking restore before touching any file means a crash at any later step leaves
                // read returning null instead of a partial or stale session.
                writeRestoreBlock()
                writeAndForce(pendingFile, payload)
                // Round-trip check: the pending bytes must decode back to exactly the normalized
                // credentials before they replace the live file.
                check(readCredentials(pendingFile) == normalized)
                requireRegularFileOrAbsent(credentialFile)
                DesktopFileManager.replaceFileAtomically(pendingFile, credentialFile)
                check(readCredentials(credentialFile) == normalized)
                // The marker is removed only after the live file verifies; if deletion fails, save
                // throws and read keeps returning null.
                Files.delete(restoreBlockFile)
                check(Files.notExists(restoreBlockFile, LinkOption.NOFOLLOW_LINKS))
            } finally {
                // Runs on both success and failure, clearing the serialized token from memory.
                payload.fill(0)
                // 残留 pending 文件的清理失败不影响保存结果
                try {
                    Files.deleteIfExists(pendingFile)
                } catch (error: Exception) {
                    // Cancellation still propagates, so coroutine cancellation is not swallowed by
                    // the best-effort cleanup.
                    if (error is CancellationException) throw error
                }
            }
        }

    override suspend fun read(): StoredCredentials? =
        withStoreIo("读取") {
            // A present marker wins over an existing credential file, so a blocked session reads
            // as absent.
            if (Files.notExists(restoreBlockFile, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.notExists(credentialFile, LinkOption.NOFOLLOW_LINKS)) {
                    null
                } else {
                    readCredentials(credentialFile)
                }
            } else {
                null
            }
        }

    override suspend fun blockRestore() =
        withStoreIo("阻止恢复") {
            writeRestoreBlock()
        }

    override suspend fun clear(): CredentialClearResult =
        withStoreIo("清理") {
            // The first failure becomes the primary exception; later deletion failures are
            // attached to it as suppressed exceptions.
            var failure: Exception? = null
            var restoreBlocked = false
            try {
                writeRestoreBlock()
                restoreBlocked = true
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                failure = storageError("阻止恢复", error)
            }
            var fullyCleared = true
            // Both files are deleted even when the marker write failed. For example, a written
            // marker combined with a failed credential delete gives restorationReliablyBlocked
            // true and fullyCleared false.
            listOf(credentialFile, pendingFile).forEach { file ->
                try {
                    Files.deleteIfExists(file)
                    check(Files.notExists(file, LinkOption.NOFOLLOW_LINKS))
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    fullyCleared = false
                    val sanitized = storageError("清理", error)
                    failure = failure?.also { primary ->
                        primary.addSuppressed(sanitized)
                    } ?: sanitized
                }
            }
            // Restoration is reliably blocked once either the block was persisted or both files
            // are gone.
            CredentialClearResult(
                restorationReliablyBlocked = restoreBlocked || fullyCleared,
                fullyCleared = fullyCleared,
                cleanupFailure = failure,
            )
        }

    /**
     * Any exception other than cancellation becomes an IllegalStateException that carries only the
     * operation name and the exception's simple class name. For example, a NoSuchFileException
     * during read yields 登录信息读取失败（NoSuchFileException）; the original message and cause are not
     * kept.
     */
    private suspend fun <T> withStoreIo(operation: String, action: () -> T): T =
        withContext(Dispatchers.IO) {
            try {
                Files.createDirectories(directory, *permissions(directory = true))
                check(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
                if (supportsPosix) {
                    // Permissions are reapplied because the creation attribute only affects a
                    // newly created directory.
                    Files.setPosixFilePermissions(directory, DirectoryPermissions)
                }
                requireRegularFileOrAbsent(lockFile)
                val lockOptions: Set<OpenOption> = setOf(
                    StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE,
                    LinkOption.NOFOLLOW_LINKS,
                )
                FileChannel.open(lockFile, lockOptions, *permissions(directory = false))
                    .use { lockChannel ->
                        checkNotNull(lockChannel.tryLock()).use {
                            action()
                        }
                    }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                throw storageError(operation, error)
            }
        }

    private fun writeRestoreBlock() {
        // The marker's content is a single byte; only its presence as a regular file and its size
        // are checked.
        writeAndForce(restoreBlockFile, byteArrayOf(1))
        check(
            Files.isRegularFile(restoreBlockFile, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(restoreBlockFile) == 1L,
        )
    }

    private fun writeAndForce(file: Path, bytes: ByteArray) {
        // Refuses to write through a symlink or into a directory; NOFOLLOW_LINKS also covers the
        // open itself.
        requireRegularFileOrAbsent(file)
        val options: Set<OpenOption> = setOf(
            StandardOpenOption.WRITE,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            LinkOption.NOFOLLOW_LINKS,
        )
        FileChannel.open(file, options, *permissions(directory = false)).use { channel ->
            if (supportsPosix) Files.setPosixFilePermissions(file, FilePermissions)
            val buffer = ByteBuffer.wrap(bytes)
            // A single write may be partial, so this loops until the buffer is drained.
            while (buffer.hasRemaining()) channel.write(buffer)
            // Forces content and metadata to storage before the caller moves on, which the save
            // and restore-block ordering depends on.
            channel.force(true)
        }
    }

    private fun readCredentials(file: Path): StoredCredentials {
        check(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
        val payload = FileChannel.open(
            file,
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            val size = channel.size()
            // Empty files and files over 64 KiB are rejected before the buffer is allocated.
            check(size in 1L..MAX_CREDENTIALS_BYTES.toLong())
            ByteArray(size.toInt()).also { bytes ->
                try {
                    val buffer = ByteBuffer.wrap(bytes)
                    while (buffer.hasRemaining()) {
                        // A negative read means end of file arrived early, i.e. the file shrank
                        // after its size was taken.
                        check(channel.read(buffer) >= 0)
                    }
                    // Rechecking the size rejects a file that grew while being read.
                    check(channel.size() == size)
                } catch (error: Exception) {
                    bytes.fill(0)
                    throw error
                }
            }
        }
        return try {
            // Strict decoding rejects malformed UTF-8 instead of replacing it.
            val record = Json.decodeFromString<LocalCredentialRecord>(
                payload.decodeToString(throwOnInvalidSequence = true),
            )
            // Only records written with the current format version are accepted.
            check(record.version == CREDENTIAL_RECORD_VERSION)
            StoredCredentials(
                token = record.token,
                userId = record.userId,
            ).also(::requireValid)
        } finally {
            payload.fill(0)
        }
    }

    /**
     * Both save input and decoded records must pass these checks: a positive userId, a non-blank
     * token and no NUL character. For example, userId 0 or token "\t" fails with
     * IllegalArgumentException.
     */
    private fun requireValid(credentials: StoredCredentials) {
        require(
            credentials.userId > 0L &&
                credentials.token.isNotBlank() &&
                '\u0000' !in credentials.token,
        )
    }

    /**
     * A missing path or a plain file passes; symlinks, directories and other file types fail, and
     * links are not followed.
     */
    private fun requireRegularFileOrAbsent(file: Path) {
        check(
            Files.notExists(file, LinkOption.NOFOLLOW_LINKS) ||
                Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS),
        )
    }

    /**
     * Owner-only access on POSIX; elsewhere an empty array, so the same create and open calls work
     * without attributes.
     */
    private fun permissions(directory: Boolean): Array<FileAttribute<*>> =
        if (supportsPosix) {
            arrayOf(
                PosixFilePermissions.asFileAttribute(
                    if (directory) DirectoryPermissions else FilePermissions,
                ),
            )
        } else {
            emptyArray()
        }

    private fun storageError(operation: String, error: Exception) =
        IllegalStateException("登录信息${operation}失败（${error.javaClass.simpleName}）")

    private companion object {
        // 64 KiB, shared by save's payload check and readCredentials' size range.
        const val MAX_CREDENTIALS_BYTES = 64 * 1024

        const val CREDENTIAL_RECORD_VERSION = 1

        val DirectoryPermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rwx------")

        val FilePermissions: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-------")
    }
}
