/*
 * Holds a paged score-flow list as Compose state and loads it through scoreService in the given
 * scope, 16 items per page. loadPage either reloads from page 1 or appends the next page, and
 * updateLoginState clears everything and bumps loginGeneration so replies to older requests are
 * ignored. A failed load is stored in errorMessage and also passed to showError.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.score.ScoreFlowItem
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScoreFlowPagerState(
    private val scoreService: ScoreService,
    private val scope: CoroutineScope,
    private val showError: suspend (String) -> Unit
) {
    var items: List<ScoreFlowItem> by mutableStateOf(emptyList())
        private set

    private var pageNumber: Int = 1

    // Bumped on every login change so results of older requests are dropped.
    private var loginGeneration: Int = 0

    var isLastPage: Boolean by mutableStateOf(false)
        private set

    var loading: Boolean by mutableStateOf(false)
        private set

    var errorMessage: String? by mutableStateOf(null)
        private set

    fun loadPage(refresh: Boolean) {
        // Only one request runs at a time, so a call made while loading is dropped, even a
        // refresh.
        if (loading) return

        // A refresh ignores isLastPage; after page 3 has loaded, an append targets page 4.
        val loadTargetPage = if (refresh) 1 else pageNumber + 1
        if (!refresh && isLastPage) return

        loading = true
        errorMessage = null
        val requestGeneration = loginGeneration
        val targetPage = loadTargetPage

        scope.launch {
            val result = try {
                scoreService.getScoreFlowPage(targetPage, 16)
            } finally {
                // Only a current request clears loading, so a stale reply can't reset the flag for
                // a newer request.
                if (requestGeneration == loginGeneration) {
                    loading = false
                }
            }
            if (requestGeneration != loginGeneration) return@launch

            when (result) {
                is AppResult.Success -> {
                    val page = result.data
                    // The next append follows the page number the service returns, not targetPage.
                    pageNumber = page.pageNumber
                    isLastPage = page.isLastPage
                    items = if (refresh) {
                        page.items
                    } else {
                        (items + page.items).distinctBy { it.id }
                    }
                }

                is AppResult.Error -> {
                    val message = result.errorMessage()
                    errorMessage = message
                    showError(message)
                }
            }
        }
    }

    fun updateLoginState(isLoggedIn: Boolean) {
        loginGeneration += 1
        // Cleared here because the older request's finally block will no longer clear it.
        loading = false
        items = emptyList()
        errorMessage = null
        pageNumber = 1
        // When logged out, appends do nothing until the next login.
        isLastPage = !isLoggedIn
        if (isLoggedIn) loadPage(refresh = true)
    }
}

@Composable
internal fun rememberScoreFlowPagerState(
    scoreService: ScoreService
): ScoreFlowPagerState {
    val scope = rememberCoroutineScope()
    val messageHostState = LocalAppMessageHost.current
    // A new instance, with an empty list, is built whenever any of these keys change.
    return remember(scoreService, scope, messageHostState) {
        ScoreFlowPagerState(
            scoreService = scoreService,
            scope = scope,
            showError = { message -> messageHostState.showMessage(message, AppMessageType.Warning) }
        )
    }
}
