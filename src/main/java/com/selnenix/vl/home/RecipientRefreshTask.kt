/*
 * Delegates a suspending recipient reload to the view model's internal recipient loader.
 */
package com.selnenix.vl.home

internal class RecipientRefreshTask(
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        model.loadRecipientInternal()
    }
}
