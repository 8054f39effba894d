package com.selnenix.vl.errands

/** Фоновый вызов из ErrandsViewModel.open. */
internal class OpenCall(private val id: Int) {
    /**
     * Loads the errand detail by id; errors reach the caller.
     */
    suspend operator fun invoke(): ErrandDto = ErrandsApi.detail(id)
}
