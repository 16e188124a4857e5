/*
 * Binds the native editor's C functions through JNA, with each method matching an exported symbol
 * by name. A document is an opaque Pointer obtained from create, clone or open_psd. It is passed
 * back into every later call until close. Render, render_layer and preview return a data pointer
 * and report width, height and byte size through IntByReference and LongByReference
 * out-parameters. write_psd reports its size the same way.
 */
package com.ixlatia.txgj.editor

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference

internal interface EditorNativeLibrary : Library {
    fun txgj_editor_abi_version(): Int
    fun txgj_editor_last_error(): Pointer?
    fun txgj_editor_create(width: Int, height: Int): Pointer?
    fun txgj_editor_clone(document: Pointer): Pointer?
    fun txgj_editor_open_psd(bytes: Pointer?, size: Long): Pointer?
    fun txgj_editor_close(document: Pointer)
    fun txgj_editor_snapshot(document: Pointer): Pointer?
    fun txgj_editor_dispatch(document: Pointer, json: String): Int
    fun txgj_editor_put_pixels(
        document: Pointer,
        json: String,
        bytes: Pointer?,
        width: Int,
        height: Int,
        stride: Int,
    ): Int
    fun txgj_editor_render(
        document: Pointer,
        maxDimension: Int,
        width: IntByReference,
        height: IntByReference,
        size: LongByReference,
    ): Pointer?
    fun txgj_editor_hit_test(document: Pointer, x: Double, y: Double): Long
    fun txgj_editor_render_layer(
        document: Pointer,
        layerId: String,
        maxDimension: Int,
        width: IntByReference,
        height: IntByReference,
        size: LongByReference,
    ): Pointer?
    fun txgj_editor_preview(
        document: Pointer,
        json: String,
        maxDimension: Int,
        width: IntByReference,
        height: IntByReference,
        size: LongByReference,
    ): Pointer?
    fun txgj_editor_write_psd(document: Pointer, psb: Int, size: LongByReference): Pointer?
    fun txgj_editor_free(memory: Pointer?)
}
