package com.selnenix.vl

private class MarkAllAction(private val activity: FoodSellerNotificationsActivity) : () -> Unit {
    override fun invoke() {
        activity.markAll()
    }
}
