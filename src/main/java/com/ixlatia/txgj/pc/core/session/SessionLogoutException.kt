/*
 * Illegal-state failure that also reports whether the session ended up logged out.
 */
package com.ixlatia.txgj.pc.core.session

class SessionLogoutException(
  val loggedOut: Boolean,
  message: String,
  cause: Throwable?,
) : IllegalStateException(message, cause)
