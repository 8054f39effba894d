/*
 * Copies a settings load outcome onto the activity's state.
 */
package com.selnenix.vl

internal fun FoodSellerSettingsActivity.applyLoadResult(result: Result<FoodSellerSettingsDto>) {
    // On failure, settings keep their previous value and only error changes.
    result
        .onSuccess {
            settings = it
            error = null
        }
        .onFailure { error = it.message }
}
