/*
 * Forwards a feature and an optional anchor offset to the image source selection coordinator; a
 * null anchor is passed on as it is.
 */
package com.ixlatia.txgj.pc

import androidx.compose.ui.geometry.Offset

import com.ixlatia.txgj.pc.core.feature.AppFeature

internal class WorkspaceImageSourceRequestAction(
    private val coordinator: ImageSourceSelectionCoordinator
) : (AppFeature, Offset?) -> Unit {

    override fun invoke(feature: AppFeature, anchor: Offset?) {
        coordinator.handleImageSourceRequest(feature, anchor)
    }
}
