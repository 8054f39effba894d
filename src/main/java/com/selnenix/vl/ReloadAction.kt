package com.selnenix.vl

private class ReloadAction(private val activity: FoodSellerNotificationsActivity) : () -> Unit {
    override fun invoke() { activity.load() }

}
