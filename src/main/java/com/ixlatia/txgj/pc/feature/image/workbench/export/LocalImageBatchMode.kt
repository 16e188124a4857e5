/*
 * Defines the four output modes for local image batch processing.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

/** 本地图片批量处理的输出方式。 */
enum class LocalImageBatchMode {
    PerSource,
    SharedOutput,
    SingleOutput,
    PdfPages
}
