/*
 * Fetches a request's detail from one of three endpoints, checking useCourierJobApi first and then
 * useCourierPlannedApi. For a plain request that is delivered and has no customer review, it also
 * fetches the user's pending review. A failure to fetch the detail is thrown, while a failure to
 * fetch the review is returned as the third element.
 */
package com.selnenix.vl.courier.request_detail

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierPendingReviewDto
import com.selnenix.vl.CourierRequestDetailDto

internal fun CourierRequestDetailViewModel.loadDetailWithReview():
        Triple<CourierRequestDetailDto, CourierPendingReviewDto?, Throwable?> {
    val item = if (useCourierJobApi) {
        CourierMobileApi.fetchJobById(
            userId = userId,
            requestId = requestId
        )
    } else if (useCourierPlannedApi) {
        CourierMobileApi.fetchPlannedRequestById(
            userId,
            requestId
        )
    } else {
        CourierMobileApi.fetchRequestById(
            userId = userId,
            requestId = requestId
        )
    }

    var pendingReview: CourierPendingReviewDto? = null
    var pendingReviewError: Throwable? = null

    // The status is trimmed and lowercased, so " Delivered " qualifies. Job and planned requests
    // never trigger the review fetch.
    if (
        !useCourierJobApi &&
        !useCourierPlannedApi &&
        item.status.trim().lowercase() == "delivered" &&
        item.customerReview == null
    ) {
        val reviewResult = runCatching {
            CourierMobileApi.fetchPendingReview(userId = userId)
        }

        pendingReview = reviewResult.getOrNull()
        pendingReviewError = reviewResult.exceptionOrNull()
    }

    return Triple(
        item,
        pendingReview,
        pendingReviewError
    )
}
