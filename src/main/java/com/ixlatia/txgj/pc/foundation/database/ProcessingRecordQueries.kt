/*
 * Wraps the reads and writes on the processing_record table in typed SQLDelight calls, and every
 * statement filters by or sets owner_user_id. The three select methods pass a cursor-to-row mapper
 * to a private Query subclass, which runs its SQL only when the caller executes or observes it and
 * registers its listeners on the processing_record table. Each write goes straight to the driver
 * and then calls notifyQueries with that table name, so observed select queries re-run after an
 * insert, update or delete. lastInsertedId reads the rowid from the connection, so it gives the
 * new id only right after insertRecord on that same connection.
 */
package com.ixlatia.txgj.pc.foundation.database

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, and the driver passed in here is used by every
 * query and write below.
 */
public class ProcessingRecordQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns one owner's records newest first, and rows that share a created_at come highest id
   * first, so created_at 100 with ids 5 and 7 yields 7 then 5. Cursor indices 0 to 10 follow the
   * SELECT column order, and !! is applied only to columns the mapper declares non-null, so a NULL
   * in one of those throws.
   */
  public fun <T : Any> selectAll(owner_user_id: Long, mapper: (
    id: Long,
    parent_batch_id: Long?,
    owner_user_id: Long,
    kind: String,
    feature_id: String,
    product_id: Long,
    original_file_path: String?,
    processed_file_path: String?,
    status: String,
    error_message: String?,
    created_at: Long,
  ) -> T): Query<T> = SelectAllQuery(owner_user_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getLong(10)!!
    )
  }

  /**
   * Matches on both id and owner, so an id that belongs to another user yields no row rather than
   * that user's record.
   */
  public fun <T : Any> selectById(
    id: Long,
    owner_user_id: Long,
    mapper: (
      id: Long,
      parent_batch_id: Long?,
      owner_user_id: Long,
      kind: String,
      feature_id: String,
      product_id: Long,
      original_file_path: String?,
      processed_file_path: String?,
      status: String,
      error_message: String?,
      created_at: Long,
    ) -> T,
  ): Query<T> = SelectByIdQuery(id, owner_user_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getLong(10)!!
    )
  }

  /**
   * Delegates to SelectByParentBatchIdQuery, where a null parent_batch_id changes the comparison
   * so that parent-less rows can be listed.
   */
  public fun <T : Any> selectByParentBatchId(
    parent_batch_id: Long?,
    owner_user_id: Long,
    mapper: (
      id: Long,
      parent_batch_id: Long?,
      owner_user_id: Long,
      kind: String,
      feature_id: String,
      product_id: Long,
      original_file_path: String?,
      processed_file_path: String?,
      status: String,
      error_message: String?,
      created_at: Long,
    ) -> T,
  ): Query<T> = SelectByParentBatchIdQuery(parent_batch_id, owner_user_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getLong(10)!!
    )
  }

  /**
   * last_insert_rowid is tracked per connection, so this returns the new id only when it runs on
   * the connection that did insertRecord with no other insert in between. Running both inside one
   * transaction keeps them together.
   */
  public fun lastInsertedId(): ExecutableQuery<Long> = Query(602_180_808, driver,
      "ProcessingRecord.sq", "lastInsertedId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Leaves id out of the column list so that SQLite assigns it, and lastInsertedId reads it back.
   */
  public fun insertRecord(
    parent_batch_id: Long?,
    owner_user_id: Long,
    kind: String,
    feature_id: String,
    product_id: Long,
    original_file_path: String?,
    processed_file_path: String?,
    status: String,
    error_message: String?,
    created_at: Long,
  ): QueryResult<Long> = driver.execute(-1_023_514_263, """
  |INSERT INTO processing_record(
  |    parent_batch_id,
  |    owner_user_id,
  |    kind,
  |    feature_id,
  |    product_id,
  |    original_file_path,
  |    processed_file_path,
  |    status,
  |    error_message,
  |    created_at
  |)
  |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 10) {
    // Bind indices are zero-based and follow the placeholder order, so reordering columns in the
    // SQL needs the same reordering here. bindLong and bindString accept null for the nullable
    // columns.
    bindLong(0, parent_batch_id)
    bindLong(1, owner_user_id)
    bindString(2, kind)
    bindString(3, feature_id)
    bindLong(4, product_id)
    bindString(5, original_file_path)
    bindString(6, processed_file_path)
    bindString(7, status)
    bindString(8, error_message)
    bindLong(9, created_at)
  }.also {
    // Tells every listener on processing_record, which includes all three select queries, to
    // re-run after the insert.
    notifyQueries(-1_023_514_263) { emit ->
      emit("processing_record")
    }
  }

  /**
   * Overwrites every column except id and owner_user_id. The result is the count of changed rows,
   * which is 0 when the id belongs to another owner.
   */
  public fun replaceRecord(
    parent_batch_id: Long?,
    kind: String,
    feature_id: String,
    product_id: Long,
    original_file_path: String?,
    processed_file_path: String?,
    status: String,
    error_message: String?,
    created_at: Long,
    id: Long,
    owner_user_id: Long,
  ): QueryResult<Long> = driver.execute(-1_212_098_810, """
  |UPDATE processing_record
  |SET
  |    parent_batch_id = ?,
  |    kind = ?,
  |    feature_id = ?,
  |    product_id = ?,
  |    original_file_path = ?,
  |    processed_file_path = ?,
  |    status = ?,
  |    error_message = ?,
  |    created_at = ?
  |WHERE id = ? AND owner_user_id = ?
  """.trimMargin(), 11) {
    // The nine SET values come first and the WHERE pair last, which matches the placeholder order
    // in the UPDATE.
    bindLong(0, parent_batch_id)
    bindString(1, kind)
    bindString(2, feature_id)
    bindLong(3, product_id)
    bindString(4, original_file_path)
    bindString(5, processed_file_path)
    bindString(6, status)
    bindString(7, error_message)
    bindLong(8, created_at)
    bindLong(9, id)
    bindLong(10, owner_user_id)
  }.also {
    notifyQueries(-1_212_098_810) { emit ->
      emit("processing_record")
    }
  }

  /**
   * Removes the row with this id together with rows whose parent_batch_id equals the second
   * argument, so passing 5 for both removes record 5 and its children. With a null parent_batch_id
   * the = comparison is never true in SQL, so only the id match applies.
   */
  public fun deleteById(
    id: Long,
    parent_batch_id: Long?,
    owner_user_id: Long,
  ): QueryResult<Long> = driver.execute(null, """
      |DELETE FROM processing_record
      |WHERE (id = ? OR parent_batch_id = ?) AND owner_user_id = ?
      """.trimMargin(), 3) {
      bindLong(0, id)
      bindLong(1, parent_batch_id)
      bindLong(2, owner_user_id)
  }.also {
      notifyQueries(-1_442_203_428) { emit ->
        emit("processing_record")
      }
  }

    /**
     * Removes all of one owner's records in a single statement and refreshes the listeners once.
     */
    public fun deleteByOwnerUserId(owner_user_id: Long): QueryResult<Long> =
    driver.execute(-1_096_353_736, """
  |DELETE FROM processing_record
  |WHERE owner_user_id = ?
  """.trimMargin(), 1) {
    bindLong(0, owner_user_id)
  }.also {
    notifyQueries(-1_096_353_736) { emit ->
      emit("processing_record")
    }
  }

  /**
   * Moves every row whose owner_user_id is 0 to the given owner, and rows already held by another
   * owner are not touched.
   */
  public fun assignUnownedRecordsToUser(owner_user_id: Long): QueryResult<Long> =
      driver.execute(-1_028_149_302, """
  |UPDATE processing_record
  |SET owner_user_id = ?
  |WHERE owner_user_id = 0
  """.trimMargin(), 1) {
    bindLong(0, owner_user_id)
  }.also {
    notifyQueries(-1_028_149_302) { emit ->
      emit("processing_record")
    }
  }

  /**
   * Points original_file_path from sourcePath to originalFilePath on one owner's rows; rows that
   * do not hold sourcePath are untouched.
   */
  public fun updateResultFileReferences(
    originalFilePath: String,
    sourcePath: String,
    ownerUserId: Long,
  ): QueryResult<Long> = driver.execute(335_188_124, """
  |UPDATE processing_record
  |SET original_file_path = ?
  |WHERE original_file_path = ? AND owner_user_id = ?
  """.trimMargin(), 3) {
    bindString(0, originalFilePath)
    bindString(1, sourcePath)
    bindLong(2, ownerUserId)
  }.also {
    notifyQueries(335_188_124) { emit ->
      emit("processing_record")
    }
  }

  /**
   * Same as updateResultFileReferences, for processed_file_path.
   */
  public fun updateProcessedResultFileReferences(
    processedFilePath: String,
    sourcePath: String,
    ownerUserId: Long,
  ): QueryResult<Long> = driver.execute(-2_145_836_172, """
  |UPDATE processing_record
  |SET processed_file_path = ?
  |WHERE processed_file_path = ? AND owner_user_id = ?
  """.trimMargin(), 3) {
    // Only exact matches of sourcePath under this owner change, so the same path held by another
    // owner stays as it was.
    bindString(0, processedFilePath)
    bindString(1, sourcePath)
    bindLong(2, ownerUserId)
  }.also {
    notifyQueries(-2_145_836_172) { emit ->
      emit("processing_record")
    }
  }

  /**
   * Holds the owner filter for selectAll. Listeners are keyed by table name, so any write that
   * notifies processing_record makes this query run again.
   */
  private inner class SelectAllQuery<out T : Any>(
    private val owner_user_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("processing_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("processing_record", listener = listener)
    }

    /**
     * The last number passed to executeQuery is the parameter count, 1 here, and it must equal the
     * number of ? placeholders in the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_228_609_126,
        """
        |SELECT processing_record.id, processing_record.parent_batch_id, processing_record.owner_user_id, processing_record.kind, processing_record.feature_id, processing_record.product_id, processing_record.original_file_path, processing_record.processed_file_path, processing_record.status, processing_record.error_message, processing_record.created_at
        |FROM processing_record
        |WHERE owner_user_id = ?
        |ORDER BY created_at DESC, id DESC
        """.trimMargin(), mapper, 1) {
      bindLong(0, owner_user_id)
    }

    override fun toString(): String = "ProcessingRecord.sq:selectAll"
  }

  /**
   * Uses the same listener wiring as SelectAllQuery and binds id and then owner, in the order of
   * the WHERE placeholders.
   */
  private inner class SelectByIdQuery<out T : Any>(
    private val id: Long,
    private val owner_user_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("processing_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("processing_record", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-567_781_459,
        """
        |SELECT processing_record.id, processing_record.parent_batch_id, processing_record.owner_user_id, processing_record.kind, processing_record.feature_id, processing_record.product_id, processing_record.original_file_path, processing_record.processed_file_path, processing_record.status, processing_record.error_message, processing_record.created_at
        |FROM processing_record
        |WHERE id = ? AND owner_user_id = ?
        """.trimMargin(), mapper, 2) {
      bindLong(0, id)
      bindLong(1, owner_user_id)
    }

    override fun toString(): String = "ProcessingRecord.sq:selectById"
  }

  private inner class SelectByParentBatchIdQuery<out T : Any>(
    private val parent_batch_id: Long?,
    private val owner_user_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the whole table rather than on one batch, so a write to any batch also makes
     * this query run again.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("processing_record", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("processing_record", listener = listener)
    }

    /**
     * IS replaces = when parent_batch_id is null, and the changing text is why
     * the identifier is null. Rows come back oldest first, and id breaks ties.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT processing_record.id, processing_record.parent_batch_id, processing_record.owner_user_id, processing_record.kind, processing_record.feature_id, processing_record.product_id, processing_record.original_file_path, processing_record.processed_file_path, processing_record.status, processing_record.error_message, processing_record.created_at
        |FROM processing_record
        |WHERE parent_batch_id ${ if (parent_batch_id == null) "IS" else "=" } ? AND owner_user_id = ?
        |ORDER BY created_at ASC, id ASC
        """.trimMargin(), mapper, 2) {
      // A null parent_batch_id is bound as SQL NULL, which the IS form matches, so records with no
      // parent are returned.
      bindLong(0, parent_batch_id)
      bindLong(1, owner_user_id)
    }

    override fun toString(): String = "ProcessingRecord.sq:selectByParentBatchId"
  }
}
