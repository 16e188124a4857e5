/*
 * Source kinds a policy accepts; Pdf and Video change the default picker text.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchSourceKind {
    Images,
    Folder,
    Pdf,
    Video,
}
