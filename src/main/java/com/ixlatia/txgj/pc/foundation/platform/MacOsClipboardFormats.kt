/*
 * Defines two private byte-array data flavors and maps them to the native macOS clipboard types
 * public.file-url and FILE_NAME; register sets up that mapping in the default flavor map.
 */
package com.ixlatia.txgj.pc.foundation.platform

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.SystemFlavorMap

internal object MacOsClipboardFormats {
    val fileUrl: DataFlavor = DataFlavor("application/x-txgj-macos-file-url;class=\"[B\"")
    val fileList: DataFlavor = DataFlavor("application/x-txgj-macos-file-list;class=\"[B\"")

    fun register() {
        val map = SystemFlavorMap.getDefaultFlavorMap() as SystemFlavorMap
        map.setNativesForFlavor(fileUrl, arrayOf("public.file-url"))
        map.setNativesForFlavor(fileList, arrayOf("FILE_NAME"))
    }
}
