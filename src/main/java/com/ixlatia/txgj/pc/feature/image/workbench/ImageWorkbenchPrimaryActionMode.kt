/*
 * How the primary action behaves: export, execute or disabled.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchPrimaryActionMode { Export, Execute, Disabled }
