/*
 * Holds which weekday is being edited and whether it is open.
 */
package com.selnenix.vl.food_seller.storefront.components

internal data class EditTarget(val dayOfWeek: Int, val isOpen: Boolean)
