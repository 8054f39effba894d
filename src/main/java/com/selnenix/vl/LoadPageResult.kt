package com.selnenix.vl

internal fun loadPageResult(activity: FoodSellerNotificationsActivity, result: Result<FoodSellerNotificationsPageDto>) {
    // Loading is cleared before either outcome, so the spinner always stops.
    activity.setLoading(false)
    result.onSuccess(action = activity::setPage)
    result.onFailure(action = { t ->
        activity.setError(activity.humanError(t))
    })
}
