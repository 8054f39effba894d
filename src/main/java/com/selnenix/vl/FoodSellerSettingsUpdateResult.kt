package com.selnenix.vl

internal fun FoodSellerSettingsActivity.applyUpdateResult(
    before: FoodSellerSettingsDto?,
    result: Result<FoodSellerSettingsDto>,
) {
    // Cleared on either outcome; success does not copy the result into settings.
    saving = false
    result
        .onFailure {
            // Roll back to the settings shown before the update
            settings = before
            error = it.message
        }
}
