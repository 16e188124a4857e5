/*
 * Three severity levels a workbench notice can carry, from success to error.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchNoticeLevel {
    Success,
    Warning,
    Error,
}
