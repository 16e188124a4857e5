/*
 * Where the source picker is shown; some features word it differently per location.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

internal enum class ImageWorkbenchSourcePickerLocation {
    FeatureEntry,
    Canvas,
}
