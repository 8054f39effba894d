/*
 * Loads errands through the view model, passing the mine flag unchanged.
 */
package com.selnenix.vl.errands

internal suspend fun loadMineErrands(model: ErrandsViewModel, mine: Boolean): ErrandsViewModel.LoadResult {
    return model.load(mine)
}
