/*
 * Renders one layer through the engine at the request's maximum dimension.
 */
package com.ixlatia.txgj.editor

internal suspend fun EditorSession.renderLayerThumbnail(id: String, request: ThumbnailRequest): EditorPreview {
    return engine.renderLayer(id, request.maxDimension)
}
