/*
 * Day rules for partner pickup; its one value compares calendar dates in the city's zone.
 */
package com.selnenix.vl.courier.create

enum class ExternalPickupDayPolicy { SAME_CITY_DAY }
