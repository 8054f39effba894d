package com.selnenix.vl

private class OpenItemAction(
    private val activity: FoodSellerNotificationsActivity,
    private val item: FoodSellerNotificationDto,
) : () -> Unit {
    override fun invoke() {
        activity.open(item)
    }
}

/** The inbox card's tap: opens the item as the activity's open(item) does. */
internal fun openNotification(activity: FoodSellerNotificationsActivity, item: FoodSellerNotificationDto) = OpenItemAction(activity, item).invoke()
