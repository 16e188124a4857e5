/*
 * Lists the two ways a selected GIF material can be edited.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

enum class ImageWorkbenchGifMaterialEditMode {
    ImageAdjust,
    VideoSplit
}
