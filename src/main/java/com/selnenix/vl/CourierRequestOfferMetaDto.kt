/*
 * Holds an offer's status with nullable timestamps for sending, viewing, accepting, declining and
 * expiring.
 */
package com.selnenix.vl

data class CourierRequestOfferMetaDto(
    val id:Int,
    val courierUserId:Int,
    val status:String,
    val sentAt:String?,
    val viewedAt:String?,
    val acceptedAt:String?,
    val declinedAt:String?,
    val expiredAt:String?,
    val courierName:String?,
    val courierPhone:String?
)
