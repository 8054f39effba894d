/*
 * Passes the point id to the callback; state must be Content, or the cast throws.
 */
package com.selnenix.vl.courier.point_detail

private fun openExternalOrder(onOpenExternalOrder: (orderId: Int) -> Unit, state: CourierPointDetailUiState) {
    onOpenExternalOrder((state as CourierPointDetailUiState.Content).point.id)
}
