/*
 * Hosts the account page: it collects session, wallet, wallet-snapshot and account-cancellation
 * state from the services and decides which screen to show. A non-null marketing tab replaces
 * everything with the account-assets screen. Otherwise MineOverview picks, in priority order, the
 * cancellation progress view, the session-restoring view, the logged-in profile or security panel,
 * or the signed-out prompt. Wallet refreshes and cancellation messages run as LaunchedEffects
 * keyed on state, so they restart whenever their keys change. Logout runs in a coroutine of the
 * overview's scope, while account cancellation is only started here and its progress is read back
 * through the observed state.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.AccountCancellationService
import com.ixlatia.txgj.pc.core.session.AccountCancellationState
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionLogoutException
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.core.session.isInProgress
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.AppSessionRestoringState
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.theme.txgjPcSettingsIconColor
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps the width of the centred restoring and cancellation cards.
 */
private val MineProfileOverviewMaxWidth = 420.dp

@Composable
fun MineScreen(
  loginService: LoginService,
  sessionService: SessionService,
  scoreService: ScoreService,
  paymentOrderService: PaymentOrderService,
  accountCancellationService: AccountCancellationService,
  pendingMarketingTab: MineMarketingTab?,
  accountOverviewRequest: Int,
  onPendingMarketingTabConsumed: () -> Unit,
  onOpenCustomerService: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Each service flow becomes Compose state, so any new value recomposes the whole screen.
  val session by sessionService.observeSession().collectAsState()
  val wallet by scoreService.observeWallet().collectAsState()
  val walletSnapshotAvailable by scoreService.observeWalletSnapshotAvailable().collectAsState()
  val accountCancellationState by accountCancellationService.observeState().collectAsState()
  val messageHostState = LocalAppMessageHost.current
  // Seeded from the pending tab, so a tab requested before first composition opens straight into
  // the assets screen.
  var accountAssetsTab by remember { mutableStateOf(pendingMarketingTab) }
  // Keyed on the token: logging in, logging out or switching accounts closes the security panel
  // and resets the three wallet-sync values below.
  var accountSecurityVisible by remember(session.token) { mutableStateOf(false) }
  // Starts true when logged in, so the profile shows syncing from the first frame, before the
  // refresh effect has run.
  var walletSyncing by remember(session.token) { mutableStateOf(session.isLoggedIn) }
  var walletSyncError by remember(session.token) { mutableStateOf<String?>(null) }
  // Retry counter; each increment is a new key for the refresh effect, which reruns it.
  var walletSyncRequest by remember { mutableIntStateOf(0) }

  // Every new overview request returns to the overview, unless a pending tab is arriving at the
  // same time, in which case the tab effect below wins.
  LaunchedEffect(accountOverviewRequest) {
    if (pendingMarketingTab == null) {
      accountAssetsTab = null
      accountSecurityVisible = false
    }
  }

  // Copies the tab into local state, then tells the caller it was consumed. When the caller then
  // clears it, the parameter becomes null and this effect reruns doing nothing.
  LaunchedEffect(pendingMarketingTab) {
    if (pendingMarketingTab != null) {
      accountAssetsTab = pendingMarketingTab
      onPendingMarketingTabConsumed()
    }
  }

  // Reruns on login changes, on opening or closing a tab, and on each retry. A key change cancels
  // a refresh still running; the finally block clears the flag, and the next run sets it again.
  LaunchedEffect(session.token, session.isLoggedIn, accountAssetsTab, walletSyncRequest) {
    // Signed out: drop any spinner or error without calling the service.
    if (!session.isLoggedIn) {
      walletSyncing = false
      walletSyncError = null
      return@LaunchedEffect
    }
    walletSyncing = true
    walletSyncError = null
    try {
      when (scoreService.refreshWallet()) {
        is AppResult.Success -> Unit
        is AppResult.Error -> walletSyncError = "暂时无法同步会员和积分，请重试"
      }
    } catch (exception: Exception) {
      // Lets coroutine cancellation from a key change propagate instead of being shown as a
      // network error.
      exception.rethrowIfCancellation()
      walletSyncError = "网络异常，请稍后重试"
    } finally {
      walletSyncing = false
    }
  }

  // Runs once for each distinct cancellation state value. Completed and Failed are acknowledged
  // after their message is shown. The retrying states only warn, and warn again whenever a
  // different retrying value arrives.
  LaunchedEffect(accountCancellationState) {
    when (val state = accountCancellationState) {
      AccountCancellationState.Completed -> {
        messageHostState.showMessage("账号已注销，本机登录信息和当前用户数据已清理", AppMessageType.Success)
        accountCancellationService.acknowledgeTerminalState()
      }
      is AccountCancellationState.Failed -> {
        messageHostState.showMessage(state.message, AppMessageType.Error)
        accountCancellationService.acknowledgeTerminalState()
      }
      is AccountCancellationState.RetryingRequest -> {
        messageHostState.showMessage(state.message, AppMessageType.Warning)
      }
      is AccountCancellationState.RetryingCleanup -> {
        messageHostState.showMessage(
          "账号已注销，部分本机数据暂未清理，正在自动重试：${state.failedItems.joinToString("、")}",
          AppMessageType.Warning,
        )
      }
      AccountCancellationState.Idle,
      AccountCancellationState.Requesting,
      AccountCancellationState.Cleaning,
      -> Unit
    }
  }

  // An open tab replaces the whole overview. Its back action clears the tab, which also triggers a
  // wallet refresh through the effect key above.
  accountAssetsTab?.let { tab ->
    AccountAssetsSecondaryScreen(
      session = session,
      wallet = wallet,
      loginService = loginService,
      scoreService = scoreService,
      paymentOrderService = paymentOrderService,
      initialTab = tab,
      onBack = { accountAssetsTab = null },
      onOpenCustomerService = onOpenCustomerService,
      modifier = modifier.fillMaxSize(),
    )
    return
  }

  MineOverview(
    session = session,
    wallet = wallet,
    sessionService = sessionService,
    scoreService = scoreService,
    accountCancellationService = accountCancellationService,
    accountCancellationState = accountCancellationState,
    onOpenAccountSecurity = { accountSecurityVisible = true },
    accountSecurityVisible = accountSecurityVisible,
    onCloseAccountSecurity = { accountSecurityVisible = false },
    walletSyncing = walletSyncing,
    walletSnapshotAvailable = walletSnapshotAvailable,
    walletSyncError = walletSyncError,
    onRetryWalletSync = { walletSyncRequest += 1 },
    onOpenMemberMarketing = { accountAssetsTab = MineMarketingTab.MemberPurchase },
    onOpenScoreMarketing = { accountAssetsTab = MineMarketingTab.ScorePurchase },
    onOpenScoreFlow = { accountAssetsTab = MineMarketingTab.ScoreFlow },
    modifier = modifier.fillMaxSize(),
  )
}

/**
 * Chooses one of four layouts. The check order matters: a cancellation whose token is already gone
 * outranks session restoring, and both outrank the logged-in check.
 */
@Composable
private fun MineOverview(
  session: SessionState,
  wallet: WalletState,
  sessionService: SessionService,
  scoreService: ScoreService,
  accountCancellationService: AccountCancellationService,
  accountCancellationState: AccountCancellationState,
  accountSecurityVisible: Boolean,
  onOpenAccountSecurity: () -> Unit,
  onCloseAccountSecurity: () -> Unit,
  walletSyncing: Boolean,
  walletSnapshotAvailable: Boolean,
  walletSyncError: String?,
  onRetryWalletSync: () -> Unit,
  onOpenMemberMarketing: () -> Unit,
  onOpenScoreMarketing: () -> Unit,
  onOpenScoreFlow: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val scope = rememberCoroutineScope()
  val messageHostState = LocalAppMessageHost.current
  val loginDialogHost = LocalLoginDialogHost.current
  // While the token still exists, a running cancellation only disables account actions in the
  // panels below. The full-screen progress view appears only once the session has lost its token.
  val cleaningAccountSession =
    accountCancellationState.isInProgress() && !session.hasToken
  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart,
  ) {
    if (cleaningAccountSession) {
      // The two request phases get "submitting" wording. Cleaning and retrying cleanup get the
      // "server confirmed, clearing local data" wording.
      val requestingCancellation =
        accountCancellationState is AccountCancellationState.Requesting ||
          accountCancellationState is AccountCancellationState.RetryingRequest
      Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        AppSessionRestoringState(
          title = if (requestingCancellation) "正在提交账号注销" else "正在完成账号注销",
          message = if (requestingCancellation) {
            "当前会话已暂停；服务端结果确认前不会删除本机数据，请保持网络连接。"
          } else {
            "服务端已确认注销，正在安全清理本机凭据、记录和缓存；失败项目会自动重试。"
          },
          modifier = Modifier.widthIn(max = MineProfileOverviewMaxWidth),
        )
      }
    } else if (session.isRestoring) {
      Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
      ) {
        AppSessionRestoringState(modifier = Modifier.widthIn(max = MineProfileOverviewMaxWidth))
      }
    } else if (session.isLoggedIn) {
      val overviewScrollState = rememberScrollState()
      Box(
        modifier = Modifier
          .fillMaxSize()
          .verticalScroll(overviewScrollState)
          .padding(bottom = txgjPcTokens().layout.pageBottomPadding),
        contentAlignment = Alignment.TopCenter,
      ) {
        // Both panels receive the in-progress flag so they can block further account actions while
        // a cancellation is running.
        if (accountSecurityVisible) {
          val cancellationInProgress = accountCancellationState.isInProgress()
          MineAccountSecurityPanel(
            accountActionInProgress = cancellationInProgress,
            onBack = onCloseAccountSecurity,
            onCancelAccount = {
              cancelAccount(accountCancellationService)
            },
            modifier = Modifier.fillMaxWidth(),
          )
        } else {
          val cancellationInProgress = accountCancellationState.isInProgress()
          MineProfilePanel(
            session = session,
            wallet = wallet,
            accountActionInProgress = cancellationInProgress,
            walletSyncing = walletSyncing,
            walletSnapshotAvailable = walletSnapshotAvailable,
            walletSyncError = walletSyncError,
            onRetryWalletSync = onRetryWalletSync,
            onOpenAccountSecurity = onOpenAccountSecurity,
            onLogout = {
              logout(scope, messageHostState, sessionService, scoreService)
            },
            onOpenMemberMarketing = onOpenMemberMarketing,
            onOpenScoreMarketing = onOpenScoreMarketing,
            onOpenScoreFlow = onOpenScoreFlow,
            modifier = Modifier.fillMaxWidth(),
          )
        }
      }
    } else {
      // The scroll modifier goes on the panel itself because this branch, unlike the logged-in
      // one, has no scrolling wrapper Box.
      MineSignedOutPanel(
        onLogin = { loginDialogHost.show() },
        modifier = Modifier
          .fillMaxWidth()
          .verticalScroll(rememberScrollState()),
      )
    }
  }
}

@Composable
private fun MineSignedOutPanel(
  onLogin: () -> Unit,
  modifier: Modifier = Modifier
) {
  Surface(
    modifier = modifier,
    shape = MaterialTheme.shapes.medium,
    color = MaterialTheme.colorScheme.surface,
    border = txgjPcWeakBorder(),
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp, vertical = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(
        imageVector = Icons.Outlined.Person,
        contentDescription = null,
        modifier = Modifier.size(txgjPcTokens().layout.settingsIconSize),
        tint = txgjPcSettingsIconColor(),
      )
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        Text("尚未登录", style = MaterialTheme.typography.titleMedium)
        Text(
          text = "登录后查看会员与积分",
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      Button(
        onClick = onLogin,
        modifier = Modifier.height(36.dp),
      ) {
        Text("去登录")
      }
    }
  }
}

/**
 * Fire-and-forget logout in the overview's remembered scope. The wallet is cleared only if the
 * session logout did not throw. Success is reported only after both steps have finished.
 */
private fun logout(
  scope: CoroutineScope,
  messageHostState: AppMessageHostState,
  sessionService: SessionService,
  scoreService: ScoreService,
) {
  scope.launch {
    try {
      // The logout work itself must not be interrupted by cancellation of the calling scope.
      withContext(NonCancellable) {
        sessionService.logout()
        scoreService.clearWallet()
      }
      messageHostState.showMessage("已退出登录", AppMessageType.Success)
    } catch (signedOut: SessionLogoutException) {
      // loggedOut tells a partial success, where the session ended but secure credentials remain,
      // apart from a logout that left the session in place.
      val message = if (signedOut.loggedOut) {
        "已退出登录，但系统安全凭据未能完全清理；重启后仍会保持退出并自动重试"
      } else {
        "退出登录失败，当前会话仍保留；系统无法可靠阻止旧凭据恢复，请重试"
      }
      messageHostState.showMessage(message, AppMessageType.Error)
    } catch (exception: Exception) {
      // Cancellation is rethrown rather than reported as a failed logout.
      exception.rethrowIfCancellation()
      messageHostState.showMessage("退出登录失败，当前会话仍保留，请重试", AppMessageType.Error)
    }
  }
}

/**
 * Only starts the cancellation. Its progress and result come back through observeState and are
 * handled by the LaunchedEffect in MineScreen.
 */
private fun cancelAccount(
  accountCancellationService: AccountCancellationService,
) {
  accountCancellationService.cancelCurrentAccount()
}

private suspend fun logoutSession(
    sessionService: SessionService,
    scoreService: ScoreService
) {
    sessionService.logout(scoreService::clearWallet)
}
