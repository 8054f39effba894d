/*
 * Marks a notification read on the server, then opens its target on the main thread.
 */
package com.selnenix.vl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FoodSellerNotificationsActivity.markReadAndOpen(item: FoodSellerNotificationDto) {
    // Any failure here is swallowed, so navigation still happens.
    runCatching {
        FoodSellerApi.markNotificationRead(
            item.id,
            organizationId,
            userId,
            true,
        )
    }
    withContext(Dispatchers.Main) { openNotificationTarget(item) }
}
