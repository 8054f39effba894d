package com.selnenix.vl

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class ToggleReadAction(
    private val activity: FoodSellerNotificationsActivity,
    private val item: FoodSellerNotificationDto,
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // A failed request is ignored; the list is reloaded either way.
            runCatching {
                FoodSellerApi.markNotificationRead(
                    item.id,
                    activity.organizationId,
                    activity.userId,
                    !item.isRead
                )
            }
            withContext(Dispatchers.Main) {
                activity.load()
            }
        }
    }

}

/** The inbox card's button: flips the item between read and unread. */
internal fun onNotificationButtonClick(activity: FoodSellerNotificationsActivity, item: FoodSellerNotificationDto) = ToggleReadAction(activity, item).invoke()
