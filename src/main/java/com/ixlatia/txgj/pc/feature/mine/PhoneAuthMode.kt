/*
 * Selects between the two phone authentication modes: Login and Register.
 */
package com.ixlatia.txgj.pc.feature.mine

internal enum class PhoneAuthMode { Login, Register }
