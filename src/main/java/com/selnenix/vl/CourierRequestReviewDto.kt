/*
 * Holds an integer rating with an optional comment and creation time.
 */
package com.selnenix.vl

data class CourierRequestReviewDto(val id:Int, val rating:Int, val comment:String?, val createdAt:String?)
