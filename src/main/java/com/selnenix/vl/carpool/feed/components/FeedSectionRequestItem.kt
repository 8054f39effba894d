/*
 * Renders the list element at an index as a RequestCard. The element is cast to a request, display
 * labels are built from its fields by shared formatting helpers, and a click action hands that
 * same request to onOpenRequest.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selnenix.vl.carpool.CarpoolRequestDto

class FeedSectionRequestItem(
    private val items: List<Any>,
    private val onOpenRequest: (CarpoolRequestDto) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the element at this index is not a CarpoolRequestDto, so
        // items must hold only requests.
        val request = items[index] as CarpoolRequestDto
        val timeLabel = buildRequestTimeLabel(request)
        val seatsLabel = "${request.seatsNeeded} человек"
        val passengerLabel = "Пассажир: ${extractFirstName(request.passengerName)}"
        val ratingLabel = formatPassengerRating(request.passengerRatingAvg, request.passengerRatingCount)
        val compensationLabel = buildCompensationLabel(request.compensationType, request.compensationAmount)
        // The click action is remembered per onOpenRequest and request pair, so RequestCard keeps
        // the same onClick instance across recompositions until either changes.
        RequestCard(
            request = request,
            timeLabel = timeLabel,
            seatsLabel = seatsLabel,
            passengerLabel = passengerLabel,
            ratingLabel = ratingLabel,
            compensationLabel = compensationLabel,
            avatarUrl = request.passengerAvatarUrl,
            onClick = remember(onOpenRequest, request) { FeedSectionRequestOpenAction(onOpenRequest, request) }
        )
    }
}
