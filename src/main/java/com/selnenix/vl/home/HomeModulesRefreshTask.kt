/*
 * Delegates a suspending home-modules reload to the view model's internal modules loader.
 */
package com.selnenix.vl.home

internal class HomeModulesRefreshTask(
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        model.loadHomeModulesInternal()
    }
}
