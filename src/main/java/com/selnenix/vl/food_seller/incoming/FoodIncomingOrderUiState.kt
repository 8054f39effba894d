/*
 * Describes what the incoming-order screen shows: a loading state, a failure with its message, or
 * the loaded order with customer, fulfillment, payment, item lines, amounts and the chosen
 * ready-at time.
 */
package com.selnenix.vl.food_seller.incoming

sealed interface FoodIncomingOrderUiState {
    data object Loading : FoodIncomingOrderUiState

    data class Error(val message: String) : FoodIncomingOrderUiState

    /**
     * As a data class, Content can be updated through copy, so one field such as isSubmitting
     * changes while the rest stay.
     */
    data class Content(
        val publicCode: String,
        val customerName: String,
        val customerComment: String?,
        val fulfillmentLabel: String,
        val deliveryAddress: String?,
        val paymentLabel: String,
        val dueAtLabel: String,
        val timezone: String,
        val items: List<IncomingOrderItemUi>,
        val goodsAmount: Int,
        val deliveryAmount: Int,
        val showDeliveryAmount: Boolean,
        val totalAmount: Int,
        val selectedReadyAtMillis: Long,
        val selectedReadyAtLabel: String,
        val selectedPresetMinutes: Int?,
        val isSubmitting: Boolean = false,
        val errorMessage: String? = null
    ) : FoodIncomingOrderUiState
}
