/*
 * Flips the user's volunteer state on a planned request: it withdraws when ui.isActive is true and
 * volunteers otherwise. The returned updated detail, or any thrown error, is wrapped in a Result.
 */
package com.selnenix.vl.courier.request_detail

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierRequestDetailDto

internal fun CourierRequestDetailViewModel.toggleVolunteerResult(
    ui: VolunteerUi
): Result<CourierRequestDetailDto> {
    return runCatching {
        if (ui.isActive) {
            CourierMobileApi.withdrawPlannedRequestVolunteer(
                userId,
                requestId
            )
        } else {
            CourierMobileApi.volunteerPlannedRequest(
                userId,
                requestId
            )
        }
    }
}
