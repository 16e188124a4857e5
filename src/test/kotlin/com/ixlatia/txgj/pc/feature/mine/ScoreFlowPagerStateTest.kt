package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.stubs.StandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ScoreFlowPagerStateTest {
    @Test
    fun `score history pages by 16 until the last page`() = runBlocking {
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                account.loginByQr()
                val userId = account.sessionService.observeSession().value.currentUser!!.userId
                // Each change of score adds one entry: 17 entries make two pages.
                (1..17).forEach { account.setScore(userId, it) }
                val errors = mutableListOf<String>()
                // Errors reported by the pager are collected so the final assertion can require
                // none.
                val pager = ScoreFlowPagerState(account.scoreService, this) { errors += it }

                pager.updateLoginState(isLoggedIn = true)
                awaitUntil("first page") { !pager.loading && pager.items.isNotEmpty() }
                assertEquals(16, pager.items.size)
                // The newest entry comes first: its balance is 17, the last score set.
                assertEquals(17, pager.items.first().balanceAfter)
                assertTrue(!pager.isLastPage)

                // refresh = false asks for the next page and appends it.
                pager.loadPage(refresh = false)
                awaitUntil("second page") { !pager.loading && pager.items.size == 17 }
                assertTrue(pager.isLastPage)
                // Past the last page nothing more is asked.
                pager.loadPage(refresh = false)
                // No request starts past the last page, so loading is already false straight after
                // the call.
                assertTrue(!pager.loading)

                pager.updateLoginState(isLoggedIn = false)
                // Logout clears the items and marks the last page, so no further page is loaded.
                assertTrue(pager.items.isEmpty() && pager.isLastPage && errors.isEmpty())
            }
        }
    }
}
