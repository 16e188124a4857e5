/*
 * Forwards a list of layer ids to the session's requestLayerThumbnails, as a one-argument function
 * value.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

internal class RequestLayerThumbnailsReference(
    private val session: EditorSession
) : (List<String>) -> Unit {
    override fun invoke(layerIds: List<String>) {
        session.requestLayerThumbnails(layerIds)
    }
}
