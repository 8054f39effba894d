package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodDeliveryQuoteDto

internal class RefreshDeliveryQuote(
  private val requestId: Int,
  private val model: FoodCustomerCartViewModel,
  private val goodsAmount: Int,
  private val lat: Double?,
  private val lng: Double?,
  private val requestedDoor: Boolean,
  private val scheduledFor: String?,
) {
  suspend fun run() {
    val result = runCheckoutSafely {
        refreshDeliveryQuoteResult(model, goodsAmount, lat, lng, requestedDoor, scheduledFor)
    }
    // Another refresh may have started while this one ran. Only the latest request id may write
    // state, so a slow older reply never replaces a newer quote.
    if (requestId != model.deliveryQuoteRequestId) return
    val content = model.currentContent() ?: return
    // A quote is valid only for the inputs it was requested with. Drop it if the cart left
    // delivery, or if the amount or coordinates changed in the meantime.
    if (!content.isDelivery || content.goodsAfterCouponAmount != goodsAmount || content.deliveryLat != lat || content.deliveryLng != lng) {
        return
    }
    result
        .onSuccess { quote ->
            // The user asked for door delivery but the new quote no longer selects it.
            val autoDoorHint = content.doorDeliveryUserChoice == true && !quote.doorDeliverySelected
            model.updateContent { contentWithQuote(quote, autoDoorHint, it) }
        }
        .onFailure { t ->
            model.updateContent { contentWithError(t, it) }
        }
  }

  /**
   * Resetting the door choice to false means the hint and its message appear once, not on every
   * later refresh.
   */
  private fun contentWithQuote(
    quote: FoodDeliveryQuoteDto,
    autoDoorHint: Boolean,
    content: FoodCustomerCartUiState.Content,
  ): FoodCustomerCartUiState.Content =
      content.copy(
          deliveryZoneId = quote.deliveryZoneId,
          deliveryQuote = quote,
          isDeliveryUnavailable = !quote.deliveryAvailable,
          doorDeliveryAvailable = quote.doorDeliveryAvailable,
          doorDeliveryFeeAmount = quote.doorDeliverySurchargeAmount,
          doorDeliverySelected = quote.doorDeliverySelected,
          doorDeliveryUserChoice =
            if (autoDoorHint) false else content.doorDeliveryUserChoice,
          deliveryQuoteError = null,
          statusMessage =
            if (autoDoorHint) "Доставка до квартиры стала недоступна — услуга отключена"
            else content.statusMessage,
      )

  private fun contentWithError(
    t: Throwable,
    content: FoodCustomerCartUiState.Content,
  ): FoodCustomerCartUiState.Content =
      content.copy(
          deliveryZoneId = null,
          deliveryQuote = null,
          deliveryQuoteError = checkoutQuoteErrorMessage(t),
          isDeliveryUnavailable = isDeliveryUnavailableError(t),
          doorDeliveryAvailable = false,
          doorDeliveryFeeAmount = 0,
          doorDeliverySelected = false,
      )
}
