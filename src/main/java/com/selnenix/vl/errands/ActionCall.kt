package com.selnenix.vl.errands

/** Фоновый вызов из ErrandsViewModel.action. */
internal class ActionCall(private val call: () -> ErrandDto) {
    /**
     * Runs the wrapped call unchanged; any exception reaches the caller.
     */
    suspend operator fun invoke(): ErrandDto = call()
}
