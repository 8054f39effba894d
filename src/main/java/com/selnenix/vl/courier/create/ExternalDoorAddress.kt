/*
 * Maps a user profile onto door-delivery address details and picks the notice text shown when
 * those details fall short.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.auth.UserProfile

/**
 * Copies the four profile delivery fields unchanged; checking them is left to
 * ExternalDoorAddressDetails.
 */
fun UserProfile.doorDeliveryAddressDetails(): ExternalDoorAddressDetails =
    ExternalDoorAddressDetails(
        type = deliveryAddressType,
        apartment = deliveryApartment,
        entrance = deliveryEntrance,
        floor = deliveryFloor,
    )

fun doorAddressMissingNotice(details: ExternalDoorAddressDetails?): String =
    when {
        // A null argument gives a generic prompt asking for apartment, entrance and floor.
        details == null ->
            "Проверяем адрес профиля. Укажите квартиру, подъезд и этаж, если их ещё нет"
        // A private house has no missing fields to name, so it asks for the address and map point
        // instead.
        details.privateHouse ->
            "Укажите адрес и подтвердите точку на карте в профиле"
        else ->
            "Для доставки до квартиры укажите ${details.missingLabel} в адресе профиля"
    }
