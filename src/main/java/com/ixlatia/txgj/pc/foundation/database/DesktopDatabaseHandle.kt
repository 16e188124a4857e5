package com.ixlatia.txgj.pc.foundation.database

import app.cash.sqldelight.db.SqlDriver

/** The opened database together with its driver; closing it closes the driver. */
class DesktopDatabaseHandle(
    val database: TxgjPcDatabase,
    private val driver: SqlDriver,
) : AutoCloseable {
    override fun close() {
        driver.close()
    }
}
