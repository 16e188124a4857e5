/*
 * Chooses encodeEditorImage's output: PNG keeps alpha, while JPEG flattens it onto white.
 */
package com.ixlatia.txgj.editor

enum class EditorImageFormat {
    Png,
    Jpeg,
}
