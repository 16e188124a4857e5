package com.ixlatia.txgj.pc.feature.support

import java.io.File
import java.nio.file.Path

/**
 * 在结果目录中查找已缓存的结果文件。
 */
internal suspend fun findCachedResult(resultDirectory: Path): File? =
    CloudResultCache.findCachedFile(resultDirectory)
