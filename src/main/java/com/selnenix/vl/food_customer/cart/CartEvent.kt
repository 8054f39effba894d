/*
 * One-off outcomes of cart actions: missing delivery details or address, a placed order's id, or a
 * failed order.
 */
package com.selnenix.vl.food_customer.cart

sealed interface CartEvent {
    data object RequireDeliveryDetails : CartEvent
    data object RequireDeliveryAddress : CartEvent
    data class OrderPlaced(val orderId: Int) : CartEvent
    data class PlaceOrderError(val error: Throwable) : CartEvent
}
