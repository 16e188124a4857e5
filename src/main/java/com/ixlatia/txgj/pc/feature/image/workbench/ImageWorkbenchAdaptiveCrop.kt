/*
 * Two-way choice for adaptive cropping: none, or only when required.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchAdaptiveCrop {
    None,
    WhenRequired,
}
