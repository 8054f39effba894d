/*
 * Builds a starting storefront for an organization and puts shared extras on intents.
 * draftStorefront fills a new dto with id 0, an ETA of 20 to 45 minutes and defaultWorkingHours.
 * withBaseExtras writes the user id, organization id and name under the EXTRA_ keys.
 */
package com.selnenix.vl

import android.content.Intent

object FoodSellerStorefrontShared {
    /**
     * Keys written by withBaseExtras; code reading the extras must use these same strings.
     */
    const val EXTRA_ORGANIZATION_ID = "food_organization_id"
    const val EXTRA_ORGANIZATION_NAME = "food_organization_name"
    const val EXTRA_USER_ID = "food_user_id"

    /** Время в формате HH:mm. */
    val TIME_REGEX = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

    /**
     * Days run 1 to 7: 09:00–21:00 on days 1–5, 10:00–20:00 on day 6, and day 7 closed with null
     * times.
     */
    fun defaultWorkingHours(): List<FoodWorkingHoursDto> = listOf(
        FoodWorkingHoursDto(dayOfWeek = 1, isClosed = false, openTime = "09:00", closeTime = "21:00"),
        FoodWorkingHoursDto(dayOfWeek = 2, isClosed = false, openTime = "09:00", closeTime = "21:00"),
        FoodWorkingHoursDto(dayOfWeek = 3, isClosed = false, openTime = "09:00", closeTime = "21:00"),
        FoodWorkingHoursDto(dayOfWeek = 4, isClosed = false, openTime = "09:00", closeTime = "21:00"),
        FoodWorkingHoursDto(dayOfWeek = 5, isClosed = false, openTime = "09:00", closeTime = "21:00"),
        FoodWorkingHoursDto(dayOfWeek = 6, isClosed = false, openTime = "10:00", closeTime = "20:00"),
        FoodWorkingHoursDto(dayOfWeek = 7, isClosed = true, openTime = null, closeTime = null),
    )

    /**
     * Negative ids are clamped to 0, so id -5 with a blank name gives organizationId 0 and the
     * title "Организация #0".
     */
    fun draftStorefront(organizationId: Int, organizationName: String): FoodSellerStorefrontDto = FoodSellerStorefrontDto(
        id = 0,
        organizationId = organizationId.coerceAtLeast(0),
        title = organizationName.ifBlank { "Организация #${organizationId.coerceAtLeast(0)}" },
        description = null,
        isActive = true,
        isOpen = true,
        minEtaMinutes = 20,
        maxEtaMinutes = 45,
        workingHours = defaultWorkingHours(),
    )

    /**
     * Returns the passed intent itself, because Intent.putExtra returns the same instance for
     * chaining.
     */
    fun withBaseExtras(intent: Intent, userId: Int, organizationId: Int, organizationName: String): Intent =
        intent.putExtra(EXTRA_USER_ID, userId)
            .putExtra(EXTRA_ORGANIZATION_ID, organizationId)
            .putExtra(EXTRA_ORGANIZATION_NAME, organizationName)
}
