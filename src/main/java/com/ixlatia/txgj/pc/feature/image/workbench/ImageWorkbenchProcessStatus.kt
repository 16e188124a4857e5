/*
 * Lists the outcomes a workbench processing run can have.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

/**
 * 图片工作台处理状态。
 */
enum class ImageWorkbenchProcessStatus {
    Success,
    PartialFailed,
    Failed,
}
