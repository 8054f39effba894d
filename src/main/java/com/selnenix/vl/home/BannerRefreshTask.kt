/*
 * Delegates a suspending banner reload to the view model's internal banner loader.
 */
package com.selnenix.vl.home

internal class BannerRefreshTask(
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        model.loadBannerInternal()
    }
}
