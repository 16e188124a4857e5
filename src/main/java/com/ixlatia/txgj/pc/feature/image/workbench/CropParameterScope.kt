/*
 * Two scopes for crop parameters: all images, or only the current one.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class CropParameterScope {
    AllImages,
    CurrentImage,
}
