/*
 * Maps each file to its pixel size, keeping the input order.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.CollageLayoutItem
import java.io.File

internal fun collageSourceSizes(files: List<File>): List<CollageLayoutItem> =
    files.map { it.collageImageSize() }
