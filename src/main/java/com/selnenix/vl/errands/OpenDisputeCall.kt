/*
 * Opens a dispute with the given text, then returns the errand fetched again afterwards.
 */
package com.selnenix.vl.errands

/** Фоновый вызов из ErrandsViewModel.openDispute. */
internal class OpenDisputeCall(private val id: Int, private val clean: String) {
    suspend operator fun invoke(): ErrandDto {
        ErrandsApi.dispute(id, clean)
        return ErrandsApi.detail(id)
    }
}
