/*
 * One page of score ledger items built from a paged network result.
 */
package com.ixlatia.txgj.pc.core.score

import com.ixlatia.txgj.pc.core.network.PageResultBean
import com.ixlatia.txgj.pc.core.network.UserScoreFlowBean

data class ScoreFlowPage(
    val items: List<ScoreFlowItem>,
    val pageNumber: Int,
    private val totalPage: Int,
) {
    /**
     * A non-positive total means there are no more pages; otherwise page 3 of 3 counts as last.
     */
    val isLastPage: Boolean
        get() = totalPage <= 0 || pageNumber >= totalPage

    companion object {
        /**
         * Unconvertible items are dropped, and a page number below the requested one, such as 0
         * for request 2, becomes 2.
         */
        internal fun fromBean(page: PageResultBean<UserScoreFlowBean>, requestedPageNumber: Int): ScoreFlowPage {
            return ScoreFlowPage(
                items = page.safeList.mapNotNull { it.toScoreFlowItemOrNull() },
                pageNumber = page.pageNumber.coerceAtLeast(requestedPageNumber),
                totalPage = page.totalPage.coerceAtLeast(0),
            )
        }
    }
}
