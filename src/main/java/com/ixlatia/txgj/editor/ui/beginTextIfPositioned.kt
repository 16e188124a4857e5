/*
 * Starts text creation with no layer, but only once a text position exists.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorLayer

/** 已有点击位置时才启动新建文字。 */
internal suspend fun beginTextIfPositioned(tools: EditorToolState, beginText: (EditorLayer?) -> Unit) {
    if (tools.textPosition != null) beginText(null)
}
