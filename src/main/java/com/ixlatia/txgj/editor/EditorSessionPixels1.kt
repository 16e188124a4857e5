/*
 * Renders the request's command preview through the engine at its maximum dimension.
 */
package com.ixlatia.txgj.editor

internal suspend fun EditorSession.renderTransientPreview(request: TransientRequest): EditorPreview {
    return engine.preview(request.command, request.maxDimension)
}
