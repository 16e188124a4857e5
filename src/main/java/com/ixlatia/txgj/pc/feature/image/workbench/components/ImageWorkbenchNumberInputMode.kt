/*
 * Names two number-entry modes for workbench inputs: Integer and Decimal.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

enum class ImageWorkbenchNumberInputMode {
    Integer,
    Decimal
}
