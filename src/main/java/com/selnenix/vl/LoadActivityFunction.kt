package com.selnenix.vl

// Bound reference to the activity's load(), with its Job result dropped.
internal fun FoodSellerSettingsActivity.loadActivityFunction(): () -> Unit = ::load
