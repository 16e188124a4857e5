/*
 * A maxScroll of zero makes progress NaN or Infinity.
 */
package com.ixlatia.txgj.pc.feature.home

internal data class HomeVerticalScrollMetrics(
    val scrolled: Float,
    val maxScroll: Float,
) {
    val progress: Float
        get() = scrolled / maxScroll
}
