/*
 * Reads and writes named selection values on an image feature session. This works only when the
 * session is an ImageFeatureValueSession; for other sessions reads return null and writes are
 * ignored.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureValueSession

fun ImageFeatureSession.imageCollageMode(): String {
    // A missing mode becomes an empty string rather than null.
    return snapshotSelectedValue("selectedMode").orEmpty()
}

fun ImageFeatureSession.imageStitchDirection(): String {
    // With no stored direction, including sessions without values, Vertical is the default.
    return snapshotSelectedValue("selectedStitchDirection") ?: "Vertical"
}

fun ImageFeatureSession.snapshotSelectedValue(key: String): String? {
    val session = this as? ImageFeatureValueSession ?: return null
    return session.selectedValue(key)
}

fun ImageFeatureSession.updateImageStitchDirection(direction: String) {
    // Any value except exact "Horizontal" is stored as Vertical; for example, "horizontal" fails
    // the equality check and becomes Vertical.
    val normalizedDirection = direction.takeIf { it == "Horizontal" } ?: "Vertical"
    val session = this as? ImageFeatureValueSession ?: return
    session.updateSelectedValue("selectedStitchDirection", normalizedDirection)
}
