/*
 * Builds EditorCommand values for layer, mask, selection and canvas operations, each with a fixed
 * op string and fixed JSON argument keys. Every factory goes through command, so argument names
 * and value types stay defined in one place.
 */
package com.ixlatia.txgj.editor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object EditorCommands {
    /**
     * Runs the builder block on a fresh JSON object; the empty default block yields a command with
     * no arguments, which is how clearSelection is built.
     */
    private fun command(op: String, block: JsonObjectBuilder.() -> Unit = {}) =
        EditorCommand(op, buildJsonObject(block))

    /**
     * No range or existence checks happen here; every value is put into the arguments exactly as
     * passed.
     */
    fun selectLayer(layerId: String) = command("select_layer") { put("layerId", layerId) }
    /**
     * Callers that pass no name get the fixed default string shown.
     */
    fun addLayer(name: String = "新图层") = command("add_layer") { put("name", name) }
    fun deleteLayer(layerId: String) = command("delete_layer") { put("layerId", layerId) }
    fun duplicateLayer(layerId: String) = command("duplicate_layer") { put("layerId", layerId) }
    fun renameLayer(layerId: String, name: String) = command("rename_layer") { put("layerId", layerId); put("name", name) }
    fun setVisible(layerId: String, visible: Boolean) = command("set_visible") { put("layerId", layerId); put("visible", visible) }
    fun setOpacity(layerId: String, opacity: Float) = command("set_opacity") { put("layerId", layerId); put("opacity", opacity) }
    fun moveLayer(layerId: String, x: Float, y: Float) = command("move_layer") { put("layerId", layerId); put("x", x); put("y", y) }
    fun reorderLayer(layerId: String, index: Int) = command("reorder_layer") { put("layerId", layerId); put("index", index) }
    fun setBlendMode(layerId: String, blendMode: String) = command("set_blend_mode") { put("layerId", layerId); put("blendMode", blendMode) }
    fun addMask(layerId: String) = command("add_mask") { put("layerId", layerId) }
    fun removeMask(layerId: String) = command("remove_mask") { put("layerId", layerId) }
    fun invertMask(layerId: String) = command("invert_mask") { put("layerId", layerId) }
    /**
     * Selection and crop use integer pixel rectangles under the same four keys, while moveLayer
     * and setOpacity carry float values.
     */
    fun setSelection(x: Int, y: Int, width: Int, height: Int) = command("set_selection") { put("x", x); put("y", y); put("width", width); put("height", height) }
    fun clearSelection() = command("clear_selection")
    fun crop(x: Int, y: Int, width: Int, height: Int) = command("crop") { put("x", x); put("y", y); put("width", width); put("height", height) }
    fun resize(width: Int, height: Int) = command("resize") { put("width", width); put("height", height) }
    fun rotate(degrees: Int) = command("rotate") { put("degrees", degrees) }
}
