/*
 * Lets code reach the internal TxgjPcDatabaseImpl and its Schema through TxgjPcDatabase::class
 * extensions.
 */
@file:JvmName("TxgjPcDatabaseImplKt")

package com.ixlatia.txgj.pc.foundation.database.pc

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.ixlatia.txgj.pc.foundation.database.TxgjPcDatabase

import kotlin.reflect.KClass

/**
 * Each call builds a new instance on the given driver.
 */
public fun KClass<TxgjPcDatabase>.newInstance(driver: SqlDriver): TxgjPcDatabase =
    TxgjPcDatabaseImpl(driver)

public val KClass<TxgjPcDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = TxgjPcDatabaseImpl.Schema
