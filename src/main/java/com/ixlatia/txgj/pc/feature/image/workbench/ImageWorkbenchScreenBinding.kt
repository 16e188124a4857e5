/*
 * Groups the session, feature session and workbench context so coordinator methods receive them as
 * one argument.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.session.SessionState

internal data class ImageWorkbenchScreenBinding(
    val session: SessionState,
    val featureState: ImageFeatureSession,
    val context: ImageWorkbenchContext,
)
