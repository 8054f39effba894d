/*
 * Turns cart events from the view model into UI effects. A placed order gets a toast and then
 * navigation. Order errors and a missing address get a message dialog. Missing delivery details
 * raise the address-sheet flags. The returned collector only writes to the MutableState holders
 * and callbacks it is given, so the caller owns that state and renders from it.
 */
package com.selnenix.vl.food_customer.cart.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.selnenix.vl.food_customer.cart.CartEvent
import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel
import com.selnenix.vl.food_customer.shared.FoodMessageDialogState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each dialog-producing event assigns messageDialog outright, so a newer dialog replaces any one
 * still held there.
 */
internal fun CheckoutEventCollector(
    context: Context,
    onOrderPlaced: (Int) -> Unit,
    viewModel: FoodCustomerCartViewModel,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    messageDialog: MutableState<FoodMessageDialogState?>,
    validateDeliveryDetails: MutableState<Boolean>,
    showAddressSheet: MutableState<Boolean>,
) = object : FlowCollector<CartEvent> {
    override suspend fun emit(event: CartEvent) {
        when (event) {
            is CartEvent.OrderPlaced -> {
                Toast.makeText(context, "Заказ оформлен", Toast.LENGTH_SHORT).show()
                onOrderPlaced(event.orderId)
            }
            is CartEvent.PlaceOrderError -> {
                // The dialog state built by mapCheckoutError receives a lambda that calls
                // placeOrder again, plus onBack.
                messageDialog.value = mapCheckoutError(
                    context,
                    event.error,
                    PlaceOrderAction(viewModel),
                    onBack,
                )
            }
            // Sets both flags together, so the address sheet opens with validation already
            // switched on.
            CartEvent.RequireDeliveryDetails -> {
                validateDeliveryDetails.value = true
                showAddressSheet.value = true
            }
            // The positive button routes to the profile through onOpenProfile, and no negative
            // callback is passed here.
            CartEvent.RequireDeliveryAddress -> {
                messageDialog.value = FoodMessageDialogState(
                    title = "Укажите адрес доставки",
                    message = "Для оформления доставки нужен адрес получателя.",
                    positiveLabel = "Указать адрес",
                    negativeLabel = "Отмена",
                    onPositive = onOpenProfile,
                )
            }
        }
    }
}
