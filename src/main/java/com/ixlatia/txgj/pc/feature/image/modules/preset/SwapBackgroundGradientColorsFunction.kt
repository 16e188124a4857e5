package com.ixlatia.txgj.pc.feature.image.modules.preset

/**
 * Wraps the swap as a no-argument callback bound to one session.
 */
internal class SwapBackgroundGradientColorsFunction(
    private val receiver: PresetImageFeatureSession,
) : () -> Unit {
    override fun invoke() {
        with(receiver) {
            swapBackgroundGradientColors()
        }
    }
}
