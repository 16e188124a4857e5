package com.ixlatia.txgj.pc.ui.theme

/**
 * The theme's token set, read through txgjPcTokens(): layout sizes and state alphas.
 */
data class TxgjPcTokens(
    val layout: TxgjPcLayoutTokens = TxgjPcLayoutTokens(),
    val state: TxgjPcStateTokens = TxgjPcStateTokens(),
)
