/*
 * Implements PaymentPageLauncher for desktop by passing an HTML form to DesktopBrowser on the IO
 * dispatcher and returning its Result.
 */
package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.foundation.platform.DesktopBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DesktopPaymentPageLauncher : PaymentPageLauncher {
    override suspend fun openHtmlForm(html: String): Result<Unit> =
        withContext(Dispatchers.IO) { DesktopBrowser.openHtmlForm(html) }
}
