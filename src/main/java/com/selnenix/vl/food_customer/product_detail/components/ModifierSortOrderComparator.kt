/*
 * Orders modifier options by ascending sortOrder; compareValues ranks a null value below any
 * non-null one.
 */
package com.selnenix.vl.food_customer.product_detail.components

import com.selnenix.vl.FoodModifierOptionDto

class ModifierSortOrderComparator : Comparator<FoodModifierOptionDto> {
    override fun compare(left: FoodModifierOptionDto, right: FoodModifierOptionDto): Int =
        compareValues(left.sortOrder, right.sortOrder)
}
