/*
 * Builds a confirmed picker point from the profile's stored delivery address and coordinates,
 * returning null when none results.
 */
package com.selnenix.vl.profile

import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.confirmedPickerPoint
import com.selnenix.vl.auth.UserProfile

fun UserProfile.deliveryPickerPoint(): ConfirmedPickerPoint? =
    confirmedPickerPoint(deliveryAddress, deliveryLat, deliveryLng, false)
