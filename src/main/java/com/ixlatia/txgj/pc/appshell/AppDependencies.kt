package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.session.AccountCancellationService
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences

/**
 * 应用的依赖束。
 */
data class AppDependencies(
    val appPreferences: AppPreferences,
    val sessionService: SessionService,
    val loginService: LoginService,
    private val accountCancellationService: AccountCancellationService,
    val recordService: RecordService,
    private val fileTransferGateway: FileTransferGateway,
    val workspace: MainWorkspaceDependencies,
)
