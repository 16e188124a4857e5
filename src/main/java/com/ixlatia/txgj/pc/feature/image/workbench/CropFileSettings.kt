/*
 * Holds crop settings for one content version: aspect and outline choices, optional geometry,
 * frame spec and signature, and flags defaulting to false.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.foundation.image.FileContentVersion

internal data class CropFileSettings(
    val contentVersion: FileContentVersion,
    val aspect: CropAspectOption,
    val outline: CropOutlineOption,
    val geometry: CropGeometry? = null,
    val frameSpec: ImageWorkbenchCropFrameSpec? = null,
    val cleanSignature: CropSignature? = null,
    val aspectOverridden: Boolean = false,
    val outlineOverridden: Boolean = false,
    val reapplyAspect: Boolean = false,
    val reapplyOutline: Boolean = false,
) {
    /**
     * True if either override flag is set; the reapply flags are ignored.
     */
    val hasParameterOverride: Boolean
        get() = aspectOverridden || outlineOverridden
}
