/*
 * Delegates a suspending storefront reload to the view model's internal storefront loader.
 */
package com.selnenix.vl.home

internal class StorefrontRefreshTask(
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        model.loadStorefrontInternal()
    }
}
