/*
 * Icons the workbench's primary action button can show.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchPrimaryActionIcon { Play, Save, Copy, Print }
