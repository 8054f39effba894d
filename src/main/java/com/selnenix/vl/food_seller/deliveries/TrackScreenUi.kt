/*
 * Carries the track screen's status text together with its JSON payload string.
 */
package com.selnenix.vl.food_seller.deliveries

data class TrackScreenUi(val statusText: String, val payloadJson: String)
