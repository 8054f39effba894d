package com.selnenix.vl

private class FinishAction(private val activity: FoodSellerNotificationsActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
