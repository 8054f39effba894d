/*
 * Declares the suspend calls an external-order wizard relies on: fetching recipient and
 * conditions, pricing an address, checking a schedule, creating an order and recovering one by
 * key.
 */
package com.selnenix.vl.courier.create

interface ExternalWizardGateway {
    suspend fun recipient(): ExternalRecipient
    suspend fun conditions(): ExternalOrderConditions
    suspend fun priceSchedule(address: ExternalDeliveryAddress, deliveryToDoor: Boolean): ExternalPriceSchedule
    suspend fun check(
        address: ExternalDeliveryAddress,
        scheduledFor: String,
        deliveryToDoor: Boolean
    ): ExternalDeliveryCheck
    suspend fun create(
        address: ExternalDeliveryAddress,
        scheduledFor: String,
        zoneId: Int,
        price: Int,
        key: String,
        recipient: ExternalRecipient,
        deliveryToDoor: Boolean
    ): Int
    /**
     * Takes the same kind of key string that create receives and yields an Int or null.
     */
    suspend fun recover(key: String): Int?
}
