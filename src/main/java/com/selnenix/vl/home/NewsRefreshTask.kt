/*
 * Delegates a suspending news reload to the view model's internal news loader.
 */
package com.selnenix.vl.home

internal class NewsRefreshTask(
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        model.loadNewsInternal()
    }
}
