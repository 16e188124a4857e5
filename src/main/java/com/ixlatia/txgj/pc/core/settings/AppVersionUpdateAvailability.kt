/*
 * Outcomes of comparing a remote version with the running build.
 */
package com.ixlatia.txgj.pc.core.settings

enum class AppVersionUpdateAvailability {
    Downloadable,
    NewVersionWithoutPackage,
    UnsupportedMethod,
    UpToDate,
}
