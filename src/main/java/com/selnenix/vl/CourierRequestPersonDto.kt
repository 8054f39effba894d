/*
 * Holds an id with a nullable full name and phone number.
 */
package com.selnenix.vl

data class CourierRequestPersonDto(val id:Int, val fullName:String?, val phone:String?)
