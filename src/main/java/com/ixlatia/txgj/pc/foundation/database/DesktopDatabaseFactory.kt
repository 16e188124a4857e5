/*
 * Opens the desktop SQLite database in the app data directory and brings the processing_record
 * table to the expected shape before handing the database out. The driver is created first and the
 * schema check runs on it before TxgjPcDatabase wraps it. On any failure the driver is closed and,
 * if the file did not exist before, the database and its sidecar files are deleted, with cleanup
 * errors attached as suppressed.
 */
package com.ixlatia.txgj.pc.foundation.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import java.nio.file.Files
import java.nio.file.Path

object DesktopDatabaseFactory {
    fun openDatabase(): DesktopDatabaseHandle {
        val databasePath = DesktopAppPaths.dataDirectory.resolve("txgj-pc.db")
        // Checked before the driver opens, because opening creates the file; only this flag allows
        // deletion on failure.
        val isNewDatabase = Files.notExists(databasePath)
        Files.createDirectories(databasePath.parent)
        val driver = JdbcSqliteDriver("jdbc:sqlite:$databasePath")
        try {
            ensureProcessingRecordSchema(driver)
            return DesktopDatabaseHandle(TxgjPcDatabase(driver), driver)
        } catch (error: Throwable) {
            // A close failure is added to the original error instead of replacing it.
            runCatching { driver.close() }.exceptionOrNull()?.let(error::addSuppressed)
            // Remove the files of a database that was only just created, so the next start begins clean.
            if (isNewDatabase) {
                newDatabaseFiles(databasePath).forEach { path ->
                    runCatching { Files.deleteIfExists(path) }.exceptionOrNull()?.let(error::addSuppressed)
                }
            }
            throw error
        }
    }

    /**
     * SQLite companion files share the database name plus a suffix, e.g. txgj-pc.db-wal.
     */
    private fun newDatabaseFiles(databasePath: Path): List<Path> {
        val fileName = databasePath.fileName.toString()
        return listOf(
            databasePath.resolveSibling("$fileName-wal"),
            databasePath.resolveSibling("$fileName-shm"),
            databasePath.resolveSibling("$fileName-journal"),
            databasePath,
        )
    }

    private fun ensureProcessingRecordSchema(driver: SqlDriver) {
        val table = driver.executeQuery(
            identifier = null,
            sql = "PRAGMA table_info(processing_record)",
            mapper = { cursor ->
                var hasTable = false
                var hasOwnerColumn = false
                while (cursor.next().value) {
                    hasTable = true
                    if (cursor.getString(1) == "owner_user_id") hasOwnerColumn = true
                }
                QueryResult.Value(hasTable to hasOwnerColumn)
            },
            parameters = 0,
        ).value
        val (hasTable, hasOwnerColumn) = table
        when {
            !hasTable -> TxgjPcDatabase.Schema.create(driver)
            // The default of 0 lets existing rows satisfy NOT NULL.
            !hasOwnerColumn -> driver.execute(
                identifier = null,
                sql = "ALTER TABLE processing_record ADD COLUMN owner_user_id INTEGER NOT NULL DEFAULT 0",
                parameters = 0,
            )
        }
        // IF NOT EXISTS makes this safe to repeat on every start.
        driver.execute(
            identifier = null,
            sql = "CREATE INDEX IF NOT EXISTS index_processing_record_owner_user_id_created_at " +
                "ON processing_record(owner_user_id, created_at)",
            parameters = 0,
        )
        driver.execute(
            identifier = null,
            sql = "DROP INDEX IF EXISTS index_processing_record_owner_user_id_status_feature",
            parameters = 0,
        )
    }
}
