/*
 * Shared helpers for the records tests. One builds a record store over an empty in-memory SQLite
 * database, one builds ProcessingRecord values with defaults, and an in-memory credential store
 * lets a SessionService sign in and out. The remaining helpers drive an ImageComposeScene through
 * its semantics tree: settle flushes state and renders, nodes and texts read the tree, and click
 * sends a move, a press and a release at a node's center, then settles so the next read sees the
 * result.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.core.session.CredentialClearResult
import com.ixlatia.txgj.pc.core.session.CredentialStore
import com.ixlatia.txgj.pc.core.session.StoredCredentials
import com.ixlatia.txgj.pc.foundation.database.TxgjPcDatabase
import com.ixlatia.txgj.pc.foundation.database.record.DesktopRecordService
import com.ixlatia.txgj.pc.foundation.platform.TemporaryAppHome
import java.nio.file.Path
import java.time.Instant

/**
 * The program's record store over a fresh in-memory database, owned by whatever [owner] returns. The app's data folder
 * is pointed at a temporary home first, since the store's cache and result paths live there.
 */
internal fun newRecordService(owner: () -> Long): DesktopRecordService {
    // Called for its effect of redirecting the data folder; the returned path is not used here.
    TemporaryAppHome.dataDirectory()
    // Each call opens its own in-memory database, so every service starts empty. The schema must
    // be created before TxgjPcDatabase is used.
    val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    TxgjPcDatabase.Schema.create(driver)
    return DesktopRecordService(TxgjPcDatabase(driver), owner)
}

/**
 * The defaults give a successful Item with id 0, no files and the current time, so a test passes
 * only the fields it checks.
 */
internal fun record(
    kind: RecordKind = RecordKind.Item,
    original: Path? = null,
    processed: Path? = null,
    status: RecordStatus = RecordStatus.Success,
    createdAt: Instant = Instant.now(),
    id: Long = 0L,
    parentBatchId: Long? = null,
    featureId: String = "test-feature",
) = ProcessingRecord(
    id = id,
    parentBatchId = parentBatchId,
    kind = kind,
    featureId = featureId,
    productId = 0,
    originalFilePath = original,
    processedFilePath = processed,
    status = status,
    createdAt = createdAt,
)

/** Credentials kept in memory, so a SessionService can sign in and out in a test. */
internal class MemoryCredentialStore : CredentialStore {
    // A single slot: save overwrites it, and clear empties it and always reports Complete.
    private var stored: StoredCredentials? = null
    override suspend fun save(credentials: StoredCredentials) {
        stored = credentials
    }
    override suspend fun read(): StoredCredentials? = stored
    override suspend fun clear(): CredentialClearResult {
        stored = null
        return CredentialClearResult.Complete
    }
}

/** Applies pending state writes and lets the scene recompose and lay out. */
internal fun ImageComposeScene.settle() {
    // Runs three rounds because a recomposition can write state that the next one reads. Each
    // round first sends apply notifications, so writes made outside composition are seen before
    // rendering.
    repeat(3) {
        Snapshot.sendApplyNotifications()
        render()
    }
}

/**
 * Collects unmerged nodes from every semantics owner of the scene, so each text node is seen on
 * its own.
 */
internal fun ImageComposeScene.nodes(): List<SemanticsNode> =
    semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }

/**
 * Null for nodes without text; text in several parts is joined with no separator.
 */
internal fun SemanticsNode.text(): String? =
    config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

/** Texts on screen, top to bottom. */
internal fun ImageComposeScene.texts(): List<String> =
    nodes().mapNotNull { node -> node.text()?.let { node.boundsInRoot.top to it } }
        .sortedBy { it.first }
        .map { it.second }

internal fun ImageComposeScene.click(node: SemanticsNode) {
    // The center is in root coordinates, the same space the scene's pointer events use.
    val center = node.boundsInRoot.center
    // A move comes first so the pointer is over the node before the press, as with a real mouse.
    sendPointerEvent(PointerEventType.Move, center)
    sendPointerEvent(
        PointerEventType.Press,
        center,
        buttons = PointerButtons(isPrimaryPressed = true),
        button = PointerButton.Primary,
    )
    sendPointerEvent(PointerEventType.Release, center, button = PointerButton.Primary)
    // Settles so the click's effects are visible to the next read.
    settle()
}

/**
 * Matches the full text exactly; first throws when no node carries that text.
 */
internal fun ImageComposeScene.clickText(text: String) =
    click(nodes().first { it.text() == text })

/**
 * Matches when any content description of the node equals the given string.
 */
internal fun ImageComposeScene.clickDescribed(description: String) =
    click(nodes().first { node -> node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true })

