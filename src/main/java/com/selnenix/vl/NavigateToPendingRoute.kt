/*
 * Navigates to a non-null route and then clears the pending route; null does nothing.
 */
package com.selnenix.vl

import androidx.navigation.NavHostController

internal fun navigateToPendingRoute(
    route: AppRoute?,
    navController: NavHostController,
    activity: MainActivity
) {
    route?.let {
        navController.navigate(it)
        activity.pendingRoute.value = null
    }
}
