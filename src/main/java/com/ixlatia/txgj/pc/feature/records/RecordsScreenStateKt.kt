/*
 * Creates one RecordsScreenState per session lease, so any change of lease, including to or from
 * null, discards all screen state.
 */
@file:JvmName("RecordsScreenStateKt")

package com.ixlatia.txgj.pc.feature.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixlatia.txgj.pc.core.session.AuthenticatedSessionLease

@Composable
internal fun rememberRecordsScreenState(sessionLease: AuthenticatedSessionLease?): RecordsScreenState {
    return remember(sessionLease) { RecordsScreenState() }
}
