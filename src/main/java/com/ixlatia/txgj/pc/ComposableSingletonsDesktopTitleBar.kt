package com.ixlatia.txgj.pc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Singleton holder for composable lambda expressions
 */
object ComposableSingletonsDesktopTitleBar {
    // Start of group based lambda storage

    internal val fillingBox: @Composable (() -> Unit) =
        {
            Box(modifier = Modifier.fillMaxSize())
        }

    // End of group based lambda storage
}
