/*
 * Clears the activity's loading flag, then stores the loaded page or the failure's humanError
 * text.
 */
package com.selnenix.vl

internal fun loadPageResult(activity: FoodSellerNotificationsActivity, result: Result<FoodSellerNotificationsPageDto>) {
    activity.loading = false
    result.onSuccess(action = { activity.page = it })
    result.onFailure(action = { t ->
        activity.error = activity.humanError(t)
    })
}
