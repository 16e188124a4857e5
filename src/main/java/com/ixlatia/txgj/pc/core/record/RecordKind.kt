/*
 * Distinguishes batch records from the item records linked to them.
 */
package com.ixlatia.txgj.pc.core.record

enum class RecordKind {
    Batch,
    Item,
}
