/*
 * Records a move to toStatus from a nullable fromStatus, with optional actor.
 */
package com.selnenix.vl

data class CourierRequestEventDto(val id:Int, val fromStatus:String?, val toStatus:String, val actorUserId:Int?, val actorName:String?, val note:String?, val createdAt:String?)
