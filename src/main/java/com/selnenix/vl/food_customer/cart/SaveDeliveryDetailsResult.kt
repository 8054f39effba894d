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
      // With no newly confirmed point, the profile's current address and coordinates are sent
      // again, so only the detail fields change. Those fields are passed exactly as given, nulls
      // included.
      return model.authRepository.updateDeliveryAddress(
        address = point?.address ?: current.deliveryAddress,
        lat = point?.lat ?: current.deliveryLat,
        lng = point?.lng ?: current.deliveryLng,
        apartment = apartment,
        entrance = entrance,
        floor = floor,
        intercom = intercom,
        comment = comment,
        addressType = addressType,
    )
  }
}
