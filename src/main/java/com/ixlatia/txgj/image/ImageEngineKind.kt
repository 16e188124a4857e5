/*
 * Lists the two image engine kinds, KotlinFallback and Native.
 */
package com.ixlatia.txgj.image

enum class ImageEngineKind {
    KotlinFallback,
    Native,
}
