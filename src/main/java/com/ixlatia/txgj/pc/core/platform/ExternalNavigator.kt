/*
 * Opens a URL outside the application, reporting failure through a Result.
 */
package com.ixlatia.txgj.pc.core.platform

/**
 * 平台外部打开能力。
 */
interface ExternalNavigator {

    fun open(url: String): Result<Unit>
}
