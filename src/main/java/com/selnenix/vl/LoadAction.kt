package com.selnenix.vl

private class LoadAction(private val activity: FoodSellerNotificationsActivity) : () -> Unit {
    override fun invoke() {
        activity.load()
    }
}
