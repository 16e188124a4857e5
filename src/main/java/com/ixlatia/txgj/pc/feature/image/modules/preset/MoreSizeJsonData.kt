/*
 * Top-level JSON shape: every size category plus a separate list of popular size name strings.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import kotlinx.serialization.Serializable

@Serializable
internal data class MoreSizeJsonData(
    val categories: List<MoreSizeJsonCategory>,
    val popularSizeNames: List<String>,
)
