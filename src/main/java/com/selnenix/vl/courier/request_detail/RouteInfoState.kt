/*
 * Route info is either hidden, or visible with HTML content and an optional summary.
 */
package com.selnenix.vl.courier.request_detail

internal sealed interface RouteInfoState {
    data object Hidden : RouteInfoState
    data class Visible(val html: String, val summary: String?) : RouteInfoState
}
