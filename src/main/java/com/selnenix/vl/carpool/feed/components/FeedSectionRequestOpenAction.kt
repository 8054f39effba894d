/*
 * Binds one request to the open callback, giving the card a no-argument click handler.
 */
package com.selnenix.vl.carpool.feed.components

import com.selnenix.vl.carpool.CarpoolRequestDto

internal class FeedSectionRequestOpenAction(
    private val onOpenRequest: (CarpoolRequestDto) -> Unit,
    private val request: CarpoolRequestDto
) : () -> Unit {
    override fun invoke() = onOpenRequest(request)
}
