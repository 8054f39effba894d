/*
 * Fetches the current recipient request for the given user id through the courier API and returns
 * it as a non-null value.
 */
package com.selnenix.vl.home

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierRecipientCurrentRequestDto

internal class RecipientRequestLoader(
    private val uid: Int,
) {
    suspend operator fun invoke(): CourierRecipientCurrentRequestDto = CourierMobileApi.fetchRecipientCurrentRequest(uid)
}
