/*
 * The order a masked call belongs to: a courier request or a food order. storageKey names its
 * pending call in OrderCallStore.
 */
package com.selnenix.vl

sealed interface OrderCallRef {
    val storageKey: String

    data class CourierRequest(val requestId: Int) : OrderCallRef {
        override val storageKey: String get() = "courier_request_$requestId"
    }

    data class FoodOrder(val orderId: Int) : OrderCallRef {
        override val storageKey: String get() = "food_order_$orderId"
    }
}
