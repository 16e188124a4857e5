/*
 * Names the stages a workbench run can report through its progress.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchProgressStage {
    Preparing,
    CheckingAccess,
    Processing,
    PreparingResults,
    SavingFiles,
    SavingRecord
}
