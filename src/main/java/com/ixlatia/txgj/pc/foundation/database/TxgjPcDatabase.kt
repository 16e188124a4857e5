package com.ixlatia.txgj.pc.foundation.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.ixlatia.txgj.pc.foundation.database.pc.schema
import com.ixlatia.txgj.pc.foundation.database.pc.newInstance

public interface TxgjPcDatabase : Transacter {
  public val processingRecordQueries: ProcessingRecordQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = TxgjPcDatabase::class.schema

    /**
     * Lets callers write TxgjPcDatabase(driver); this and Schema both delegate to extension
     * functions in the pc package.
     */
    public operator fun invoke(driver: SqlDriver): TxgjPcDatabase =
        TxgjPcDatabase::class.newInstance(driver)
  }
}

/**
 * Runs body as one transaction, so all its writes apply together or not at all. Every writer in
 * this process is serialised by the record service, so SQLite's deferred write lock is enough.
 */
internal fun <R> TxgjPcDatabase.immediateTransaction(body: () -> R): R =
    transactionWithResult { body() }
