package com.selnenix.vl.food_seller.createorder

/**
 * One-shot events of the manual order form: a message to show, or the created order to open.
 */
sealed interface CreateOrderEvent {
    data class ShowToast(val message: String) : CreateOrderEvent
    data class Navigate(val orderId: Int) : CreateOrderEvent
}
