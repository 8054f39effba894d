/*
 * Defines two schedule modes, ASAP and SCHEDULED; no time value is attached here.
 */
package com.selnenix.vl.food_seller.createorder

enum class ScheduleMode { ASAP, SCHEDULED }
