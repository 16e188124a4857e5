package com.ixlatia.txgj.pc.feature.image.workbench

/**
 * The three optional texts default to null when not supplied.
 */
internal data class ImageWorkbenchSourcePickerPresentation(
    val fileTitle: String,
    val fileDescription: String,
    val folderDescription: String,
    val availabilityNotice: String? = null,
    val unavailableSourceTitle: String? = null,
    val unavailableSourceDescription: String? = null,
)
