/*
 * Persists, as a small JSON file under the app data directory, the highest version code ever
 * observed and any forced update still pending for it. reconcile decides whether a new observation
 * is accepted and rewrites the state, while loadActive returns the stored update and drops it once
 * the running version has caught up. Both run under one lock, and read or write failures are
 * swallowed, so callers see no state rather than an error.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.core.network.VersionInfo
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json

/**
 * Persistent state for forced updates. It keeps the forced update seen for the highest observed
 * version and clears it once the current version reaches it or a newer accepted observation no
 * longer requires it.
 */
internal object ForcedUpdateStateStore {
    private val lock = Any()

    private val StateJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun loadActive(currentVersionCode: Int): VersionInfo? = synchronized(lock) {
        val state = readState() ?: return null
        val persisted = state.forcedUpdate
        persisted
            ?.toDomainOrNull()
            ?.takeIf { it.versionCode > currentVersionCode }
            ?: run {
                if (persisted != null) writeStateBestEffort(state.copy(forcedUpdate = null))
                null
            }
    }

    fun reconcile(
        versionInfo: VersionInfo,
        currentVersionCode: Int,
        allowSameVersionDecision: Boolean,
    ): ForcedUpdateReconciliation = synchronized(lock) {
        // A non-positive version code is never recorded; the result reports it as not accepted and
        // returns whatever update is already stored.
        if (versionInfo.versionCode <= 0) {
            return ForcedUpdateReconciliation(
                false,
                currentActiveUpdate(currentVersionCode),
            )
        }
        val current = readState() ?: PersistedForcedUpdateState()
        // Accepts a strictly higher version, or the same one only when allowSameVersionDecision is
        // set, so an older response cannot undo a newer decision. E.g. with observed 50: 49 is
        // rejected, 50 needs the flag, 51 is accepted.
        val accepts = versionInfo.versionCode > current.observedVersionCode ||
            versionInfo.versionCode == current.observedVersionCode && allowSameVersionDecision
        if (!accepts) {
            return ForcedUpdateReconciliation(false, activeUpdate(current, currentVersionCode))
        }
        // Only a forced update newer than the running version is kept; any other accepted
        // observation clears an earlier stored update.
        val active = versionInfo
            .takeIf { it.isForceUpdate && it.versionCode > currentVersionCode }
            ?.toPersisted()
        val next = PersistedForcedUpdateState(
            observedVersionCode = maxOf(current.observedVersionCode, versionInfo.versionCode),
            forcedUpdate = active,
        )
        // A failed write is ignored, so the returned result reflects next even when the file still
        // holds the old state.
        writeStateBestEffort(next)
        ForcedUpdateReconciliation(
            true,
            activeUpdate(next, currentVersionCode),
        )
    }

    private fun currentActiveUpdate(currentVersionCode: Int): VersionInfo? =
        readState()?.let { activeUpdate(it, currentVersionCode) }

    private fun activeUpdate(
        state: PersistedForcedUpdateState,
        currentVersionCode: Int,
    ): VersionInfo? = state.forcedUpdate
        ?.toDomainOrNull()
        ?.takeIf { it.versionCode > currentVersionCode }

    private fun readState(): PersistedForcedUpdateState? = runCatching {
        val path = stateFile()
        // Only a regular file that is not itself a symlink, and of bounded size, is read.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return@runCatching null
        // Empty files and files over 64 KiB are treated as absent.
        if (Files.size(path) !in 1L..65_536L) return@runCatching null
        val decoded = StateJson.decodeFromString(
            PersistedForcedUpdateState.serializer(),
            Files.readString(path),
        )
        // Rejects any other schema and any state whose stored update does not have a positive code
        // no higher than observedVersionCode, the rule reconcile keeps when it writes.
        decoded.takeIf {
            it.schemaVersion == 1 &&
                it.observedVersionCode >= 0 &&
                (it.forcedUpdate == null || it.forcedUpdate.versionCode in 1..it.observedVersionCode)
        }
    }.getOrNull()

    private fun writeStateBestEffort(state: PersistedForcedUpdateState) {
        runCatching { writeState(state) }
    }

    private fun writeState(state: PersistedForcedUpdateState) {
        val destination = stateFile()
        val parent = destination.parent
        Files.createDirectories(parent)
        // The state is written to a temp file in the same directory and then handed to
        // replaceFileAtomically; the temp file is deleted afterwards whether or not that step
        // succeeded, and any failure is then rethrown.
        val tempFile = Files.createTempFile(parent, ".forced-update-state-", ".tmp")
        runCatching {
            Files.writeString(
                tempFile,
                StateJson.encodeToString(PersistedForcedUpdateState.serializer(), state),
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            )
            DesktopFileManager.replaceFileAtomically(tempFile, destination)
        }.also {
            Files.deleteIfExists(tempFile)
        }.getOrThrow()
    }

    private fun stateFile(): Path =
        DesktopAppPaths.dataDirectory.resolve("update").resolve("forced-update-state.json")
}
