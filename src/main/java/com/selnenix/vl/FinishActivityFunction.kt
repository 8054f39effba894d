package com.selnenix.vl

// Bound reference to the activity's finish().
internal fun FoodSellerSettingsActivity.finishActivityFunction(): () -> Unit = ::finish
