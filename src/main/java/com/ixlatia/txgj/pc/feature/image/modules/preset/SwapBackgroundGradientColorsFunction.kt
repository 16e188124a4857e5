/*
 * Wraps a session as a no-argument callback that swaps its gradient start and end colours.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal class SwapBackgroundGradientColorsFunction(
    private val session: PresetImageFeatureSession,
) : () -> Unit {
    override fun invoke() {
        with(session) {
            swapBackgroundGradientColors()
        }
    }
}
