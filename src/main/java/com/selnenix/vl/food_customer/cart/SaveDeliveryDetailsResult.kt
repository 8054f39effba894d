/*
 * Saves the cart's delivery details to the user profile through the view model's auth repository
 * and returns its OperationResult. A confirmed picker point, when given, supplies the address and
 * coordinates, and each missing value falls back to the current profile. Null detail strings are
 * sent as empty strings, while addressType passes through unchanged.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.UserProfile

internal class SaveDeliveryDetailsResult(
    private val model: FoodCustomerCartViewModel,
    private val point: ConfirmedPickerPoint?,
    private val current: UserProfile,
    private val apartment: String?,
    private val entrance: String?,
    private val floor: String?,
    private val intercom: String?,
    private val comment: String?,
    private val addressType: String?
) {
  suspend fun run(): AuthRepository.OperationResult {
      return model.authRepository.updateDeliveryAddress(
        deliveryAddress = point?.address ?: current.deliveryAddress,
        deliveryLat = point?.lat ?: current.deliveryLat,
        deliveryLng = point?.lng ?: current.deliveryLng,
        apartment = apartment.orEmpty(),
        entrance = entrance.orEmpty(),
        floor = floor.orEmpty(),
        intercom = intercom.orEmpty(),
        comment = comment.orEmpty(),
        addressType = addressType,
    )
  }
}
