/*
 * Fetches the courier profile for the owner's user id through the courier API, and the result may
 * be null.
 */
package com.selnenix.vl.home

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.courier.CourierPresenceOwner

internal class CourierProfileLoader(
    private val owner: CourierPresenceOwner,
) {
    suspend operator fun invoke(): CourierProfileDto? = CourierMobileApi.fetchProfile(owner.userId)
}
