/*
 * Holds a notification's status and timestamps; inProgress is true only for status "pending" or
 * "calling", case-sensitively.
 */
package com.selnenix.vl

data class CourierRobotNotificationDto(
    val status:String, val attemptedAt:String?=null, val finishedAt:String?=null,
    val answeredAt:String?=null, val playbackCompleted:Boolean=false,
    val message:String="", val actionRequired:Boolean=false
){val inProgress:Boolean get() = status in setOf("pending","calling")}
