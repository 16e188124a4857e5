/*
 * Outcome of looking up a stored delivery: nothing stored, ready to restore, or invalid with a
 * message.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

sealed interface ImageWorkbenchPendingDeliveryLookup {
    data object None : ImageWorkbenchPendingDeliveryLookup
    data class Ready(val delivery: ImageWorkbenchPendingDelivery) : ImageWorkbenchPendingDeliveryLookup
    data class Invalid(val message: String) : ImageWorkbenchPendingDeliveryLookup
}
