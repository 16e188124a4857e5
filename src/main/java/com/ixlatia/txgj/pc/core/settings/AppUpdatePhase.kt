/*
 * Lists the stages an app update can report, including opening an external page.
 */
package com.ixlatia.txgj.pc.core.settings

enum class AppUpdatePhase {
    Downloading,
    Verifying,
    Installing,
    OpeningExternalPage,
}
