/*
 * Binds a SqlDriver to the processing_record queries and defines the schema that creates that one
 * table. TxgjPcDatabaseImpl takes its transaction support from TransacterImpl and builds
 * ProcessingRecordQueries on the same driver. Schema reports version 2 and creates the table.
 */
package com.ixlatia.txgj.pc.foundation.database.pc

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.ixlatia.txgj.pc.foundation.database.ProcessingRecordQueries
import com.ixlatia.txgj.pc.foundation.database.TxgjPcDatabase

internal class TxgjPcDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), TxgjPcDatabase {
  /**
   * Built once for each database instance, using the constructor's driver.
   */
  public override val processingRecordQueries: ProcessingRecordQueries = ProcessingRecordQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 2

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Runs with no statement identifier and zero bound parameters; owner_user_id is 0 when an
      // insert leaves it out, and id is assigned by AUTOINCREMENT.
      driver.execute(null, """
          |CREATE TABLE processing_record (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    parent_batch_id INTEGER,
          |    owner_user_id INTEGER NOT NULL DEFAULT 0,
          |    kind TEXT NOT NULL,
          |    feature_id TEXT NOT NULL,
          |    product_id INTEGER NOT NULL,
          |    original_file_path TEXT,
          |    processed_file_path TEXT,
          |    status TEXT NOT NULL,
          |    error_message TEXT,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
