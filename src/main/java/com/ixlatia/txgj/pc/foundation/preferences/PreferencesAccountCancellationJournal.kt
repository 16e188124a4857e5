/*
 * Persists at most one pending account cancellation as one pipe-delimited string under a single
 * key in a java.util.prefs node. write validates the record, then encodes schema version, user ID,
 * fingerprint, phase, submission flag and sorted step names, and flushes. read splits and decodes
 * the value, accepting both the version 3 and version 2 layouts. The public methods are
 * synchronized on the instance.
 */
package com.ixlatia.txgj.pc.foundation.preferences

import com.ixlatia.txgj.pc.core.session.AccountCancellationJournal
import com.ixlatia.txgj.pc.core.session.AccountCancellationPhase
import com.ixlatia.txgj.pc.core.session.AccountCleanupStep
import com.ixlatia.txgj.pc.core.session.PendingAccountCancellation
import com.ixlatia.txgj.pc.core.session.isAccountSessionFingerprint
import java.util.prefs.Preferences

class PreferencesAccountCancellationJournal(
    private val preferences: Preferences = Preferences.userRoot()
        .node("com.ixlatia.txgj.pc.account-cancellation")
) : AccountCancellationJournal {
    @Synchronized
    override fun read(): PendingAccountCancellation? {
        // A missing key means nothing is pending, but a value that is present and cannot be
        // decoded throws instead of being treated as absent.
        val encoded = preferences.get(pendingKey, null) ?: return null
        return decode(encoded.split('|'))
            ?: error("账号注销恢复状态格式无效")
    }

    @Synchronized
    override fun write(pending: PendingAccountCancellation) {
        require(pending.ownerUserId > 0) { "Pending account cancellation requires a user ID" }
        require(pending.tokenFingerprint.isAccountSessionFingerprint()) {
            "Pending account cancellation requires a token fingerprint"
        }
        require(pending.remainingSteps.isNotEmpty()) {
            "Completed account cancellation must be removed"
        }
        // A RequestSubmitted record must still list every cleanup step; decode enforces the same
        // rule when reading.
        require(
            pending.phase != AccountCancellationPhase.RequestSubmitted ||
                pending.remainingSteps == AccountCleanupStep.entries.toSet()
        ) { "An unconfirmed account cancellation cannot contain completed cleanup steps" }
        // Sorting by ordinal makes the same set of steps always encode to the same text, whatever
        // the set's iteration order.
        val steps = pending.remainingSteps
            .sortedBy(AccountCleanupStep::ordinal)
            .joinToString(",") { it.name }
        preferences.put(
            pendingKey,
            listOf(
                schemaVersion,
                pending.ownerUserId.toString(),
                pending.tokenFingerprint,
                pending.phase.name,
                pending.requestMayHaveBeenSubmitted.toString(),
                steps
            ).joinToString("|")
        )
        // flush pushes the change to the backing store before returning, so it is persisted rather
        // than left pending in memory.
        preferences.flush()
    }

    @Synchronized
    override fun clear() {
        preferences.remove(pendingKey)
        preferences.flush()
    }

    private fun decode(parts: List<String>): PendingAccountCancellation? {
        val version = parts.firstOrNull() ?: return null
        // Version 3 adds the submission flag at index 4, which moves the steps to index 5; version
        // 2 has five fields, with the steps at index 4.
        val expectedFields = when (version) {
            "3" -> 6
            "2" -> 5
            else -> return null
        }
        if (parts.size != expectedFields) return null
        val userId = parts[1].toLongOrNull()?.takeIf { it > 0 } ?: return null
        val tokenFingerprint = parts[2].takeIf { it.isAccountSessionFingerprint() } ?: return null
        val phase = AccountCancellationPhase.entries.firstOrNull {
            it.name == parts[3]
        } ?: return null
        val requestMayHaveBeenSubmitted = when (version) {
            "3" -> parts[4].toBooleanStrictOrNull() ?: return null
            // v2 records have no such field.
            else -> false
        }
        val stepsIndex = if (version == "3") 5 else 4
        val stepNames = parts[stepsIndex].split(',')
        // An empty steps field splits into one blank name, so this check also rejects an empty
        // step list.
        if (stepNames.any(String::isBlank)) return null
        val steps = stepNames.map { name ->
            AccountCleanupStep.entries.firstOrNull { it.name == name } ?: return null
        }.toSet()
        // A size mismatch means a step name was repeated; for example, two identical names
        // collapse into a one-element set.
        if (steps.isEmpty() || steps.size != stepNames.size) return null
        if (
            phase == AccountCancellationPhase.RequestSubmitted &&
            steps != AccountCleanupStep.entries.toSet()
        ) return null
        return PendingAccountCancellation(
            ownerUserId = userId,
            tokenFingerprint = tokenFingerprint,
            phase = phase,
            requestMayHaveBeenSubmitted = requestMayHaveBeenSubmitted,
            remainingSteps = steps
        )
    }

    private companion object {
        const val schemaVersion = "3"
        /**
         * The key name keeps v1 while the stored schema is version 3, because the version is
         * stored inside the value.
         */
        const val pendingKey = "pending_v1"
    }
}
