/*
 * Fetches a delivery quote for a captured cart state and merges it into the view model's content
 * only if that state is still current. run awaits refreshDeliveryQuoteResult through
 * runCheckoutSafely. It then compares the request id and the content's delivery mode, post-coupon
 * goods amount and coordinates with the constructor values. On a match it applies contentWithQuote
 * or contentWithError via model.updateContent.
 */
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
    // A later request has changed deliveryQuoteRequestId, so this result is stale; for example,
    // request 3 finishing after request 4 began is dropped.
    if (requestId != model.deliveryQuoteRequestId) return
    val content = model.currentContent() ?: return
    // While the call was running, the cart may have switched off delivery, changed its total or
    // moved the point, so a quote computed for other inputs is discarded.
    if (!content.isDelivery || content.goodsAfterCouponAmount != goodsAmount || content.deliveryLat != lat || content.deliveryLng != lng) {
        return
    }
    result
        .onSuccess { quote ->
            // The user asked for door delivery but the new quote no longer selects it.
            val autoDoorHint = content.doorDeliveryUserChoice == true && !quote.doorDeliverySelected
            model.updateContent { contentWithQuote(quote, autoDoorHint, this) }
        }
        .onFailure { t ->
            model.updateContent { contentWithError(t, this) }
        }
  }

  /**
   * Copies zone, availability and door fields from the quote and clears any earlier error; when
   * autoDoorHint is true it also resets the user's door choice to false and sets a status message,
   * otherwise both keep their old values.
   */
  private fun contentWithQuote(
    quote: FoodDeliveryQuoteDto,
    autoDoorHint: Boolean,
    content: FoodCustomerCartUiState.Content,
  ): FoodCustomerCartUiState.Content =
      content.copy(
          resolvedDeliveryZoneId = quote.deliveryZoneId,
          deliveryQuote = quote,
          deliveryUnavailable = !quote.deliveryAvailable,
          doorDeliveryAvailable = quote.doorDeliveryAvailable,
          doorDeliverySurcharge = quote.doorDeliverySurchargeAmount,
          doorDeliverySelected = quote.doorDeliverySelected,
          doorDeliveryUserChoice =
            if (autoDoorHint) false else content.doorDeliveryUserChoice,
          deliveryQuoteError = null,
          statusMessage =
            if (autoDoorHint) "Доставка до квартиры стала недоступна — услуга отключена"
            else content.statusMessage,
      )

  /**
   * Clears the quote and zone and turns door delivery off with a zero surcharge, deriving the
   * error text and unavailability flag from the throwable; the user's door choice and status
   * message are kept.
   */
  private fun contentWithError(
    t: Throwable,
    content: FoodCustomerCartUiState.Content,
  ): FoodCustomerCartUiState.Content =
      content.copy(
          resolvedDeliveryZoneId = null,
          deliveryQuote = null,
          deliveryQuoteError = checkoutQuoteErrorMessage(t),
          deliveryUnavailable = isDeliveryUnavailableError(t),
          doorDeliveryAvailable = false,
          doorDeliverySurcharge = 0,
          doorDeliverySelected = false,
      )
}

/** The delivery quote for the given goods amount and point, fetched on the IO dispatcher. */
internal suspend fun refreshDeliveryQuoteResult(
    model: FoodCustomerCartViewModel,
    goodsAmount: Int,
    lat: Double?,
    lng: Double?,
    requestedDoor: Boolean,
    scheduledFor: String?,
): FoodDeliveryQuoteDto = DeliveryQuoteOnIo(model, goodsAmount, lat, lng, requestedDoor, scheduledFor).run()
