/*
 * Callback that opens one request by passing its nested request id to onOpen.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.CourierDispatchRequestItemDto

class RequestOpenAction(
    private val onOpen: (Int) -> Unit,
    private val item: CourierDispatchRequestItemDto,
) : () -> Unit {
    override fun invoke() = onOpen(item.request.id)
}
