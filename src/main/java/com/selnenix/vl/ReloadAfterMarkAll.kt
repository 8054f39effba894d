/*
 * Refreshes the notification list by calling load, doing nothing else.
 */
package com.selnenix.vl

suspend fun FoodSellerNotificationsActivity.reloadAfterMarkAll() {
    load()
}
