/*
 * Immutable view of editor state that callers query for document presence, the active layer and
 * supported operations.
 */
package com.ixlatia.txgj.editor

data class EditorSnapshot(
    val width: Int = 0,
    val height: Int = 0,
    val revision: Long = 0,
    private val savedRevision: Long = 0,
    val dirty: Boolean = false,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    val activeLayerId: String? = null,
    val layers: List<EditorLayer> = emptyList(),
    val warnings: List<String> = emptyList(),
    val capabilities: Set<String> = emptySet(),
    val selection: EditorSelection? = null,
    val blendModes: List<String> = emptyList(),
    val pendingEdit: EditorPendingEdit? = null,
) {
    /**
     * Both dimensions must be positive, so the default 0×0 snapshot has no document.
     */
    val hasDocument: Boolean
        get() = width > 0 && height > 0

    /**
     * Null when activeLayerId is null or matches no layer.
     */
    val activeLayer: EditorLayer?
        get() = layers.firstOrNull { it.id == activeLayerId }

    fun supports(op: String): Boolean = capabilities.contains(op)
}
