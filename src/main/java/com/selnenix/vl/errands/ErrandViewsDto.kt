/*
 * Holds the view counters of one errand, filled from its optional views object.
 */
package com.selnenix.vl.errands

data class ErrandViewsDto(val couriers: Int, val opens: Int, val suggestRewardIncrease: Boolean)
