/*
 * Reloads using the showMine flag read from the state at call time.
 */
package com.selnenix.vl.errands

/** Фоновый вызов из ErrandsViewModel.reload. */
internal class ReloadCall(private val model: ErrandsViewModel) {
    suspend operator fun invoke(): ErrandsViewModel.LoadResult = model.load(model._state.value.showMine)
}
