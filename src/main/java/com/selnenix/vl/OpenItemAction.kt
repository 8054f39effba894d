package com.selnenix.vl

private class OpenItemAction(
    private val activity: FoodSellerNotificationsActivity,
    private val item: FoodSellerNotificationDto,
) : () -> Unit {
    override fun invoke() {
        activity.open(item)
    }
}
