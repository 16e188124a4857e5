/*
 * Lists the five kinds of job a NativeImageOperation can request.
 */
package com.ixlatia.txgj.image.nativebridge

enum class NativeImageOperationType {
    Crop,
    Resize,
    Convert,
    CropResize,
    RenderCrop
}
