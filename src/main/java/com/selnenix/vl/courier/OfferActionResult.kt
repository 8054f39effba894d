/*
 * Result of an offer action: either accepted, with the request id to navigate to, or declined.
 */
package com.selnenix.vl.courier

sealed interface OfferActionResult {
    data class AcceptedNavigateToJob(val requestId: Int) : OfferActionResult
    data object Declined : OfferActionResult
}
