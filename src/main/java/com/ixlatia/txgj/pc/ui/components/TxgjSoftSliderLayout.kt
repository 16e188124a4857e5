/*
 * Lists two arrangement choices for a soft slider, Stacked and Inline.
 */
package com.ixlatia.txgj.pc.ui.components

enum class TxgjSoftSliderLayout {
    Stacked,
    Inline,
}
