/*
 * Records a toolbar choice in the session, first updating transient dialog state for photo size or
 * resetting the print layout for page mode.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal fun PresetImageFeatureSession.selectPresetToolbarOption(
    optionId: String,
    selectedId: String,
) {
    when (optionId) {
        "selectedPhotoSize" -> {
            if (selectedId == "CUSTOM") {
                // Remember the prior size only when switching from a non-custom choice, so picking
                // CUSTOM again keeps the original fallback.
                if (selectedValues[optionId] != "CUSTOM") {
                    transientValues["photoSheetPreviousPhotoSize"] = selectedValues[optionId] ?: "一寸"
                }
                transientValues["photoSheetCustomPhotoDialogVisible"] = "true"
            } else {
                transientValues["photoSheetCustomPhotoDialogVisible"] = "false"
            }
        }

        "printPageMode" -> this.resetPrintPaperLayout()
    }
    selectedValues[optionId] = selectedId
}
