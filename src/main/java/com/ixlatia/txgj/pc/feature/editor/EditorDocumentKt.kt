/*
 * Names the JVM facade class and lists lowercase document file extensions.
 */
@file:JvmName("EditorDocumentKt")

package com.ixlatia.txgj.pc.feature.editor

val EditorDocumentExtensions = setOf("psd", "psb", "png", "jpg", "jpeg", "webp")
