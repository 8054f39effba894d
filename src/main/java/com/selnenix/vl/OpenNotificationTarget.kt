package com.selnenix.vl

import android.content.Intent

// Opens the order detail screen or the catalog depending on the notification's deep link, then reloads the list.
suspend fun FoodSellerNotificationsActivity.openNotificationTarget(item: FoodSellerNotificationDto) {
    // A link like "/seller/orders/42" gives 42; a null link or an id too large for Int gives null.
    val orderId = Regex("/seller/orders/(\\d+)")
        .find(item.deepLink.orEmpty())
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    val intent = when {
        orderId != null -> Intent(this, FoodSellerOrderDetailActivity::class.java)
            .putExtra("food_seller_order_id", orderId)
        // Only checked when no order id matched.
        item.deepLink.orEmpty().contains("/catalog") -> Intent(this, FoodSellerProductsActivity::class.java)
        else -> null
    }
    intent?.let {
        startActivity(FoodSellerStorefrontShared.withBaseExtras(it, userId, organizationId, organizationName))
    }
    // Reloads even when no screen was opened.
    load()
}
