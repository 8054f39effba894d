/*
 * Posts a rating and an optional comment for this request, turning any thrown error into a failed
 * Result instead of propagating it.
 */
package com.selnenix.vl.courier.request_detail

import com.selnenix.vl.CourierMobileApi

internal fun CourierRequestDetailViewModel.submitReviewResult(
    rating: Int,
    comment: String?
): Result<Unit> {
    return runCatching {
        CourierMobileApi.createRequestReview(
            userId = userId,
            requestId = requestId,
            rating = rating,
            comment = comment
        )
    }
}
