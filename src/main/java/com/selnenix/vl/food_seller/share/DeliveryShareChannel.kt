/*
 * Holds the channel strings whose values match the literals DeliveryShareSheet passes to onShared.
 */
package com.selnenix.vl.food_seller.share

object DeliveryShareChannel {
    const val SHARE = "share"
    const val COPY = "copy"
    const val SMS = "sms"
}
