/*
 * Lists the routes by which a platform update can be delivered to the user.
 */
package com.ixlatia.txgj.pc

enum class PlatformUpdateRoute {
    MacOsSparkle,
    Browser,
    AppStore
}
