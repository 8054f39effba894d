/*
 * Holds the bundle detail screen's state, with both prices defaulting to the bundle's own, and
 * derives whether the current selections are valid.
 */
package com.selnenix.vl.food_customer.bundle_detail

import com.selnenix.vl.FoodBundleSelectionDto
import com.selnenix.vl.FoodPublicBundleDto

data class BundleDetailState(
    val bundle: FoodPublicBundleDto,
    val selections: List<FoodBundleSelectionDto>,
    val price: Int? = bundle.price,
    val regularPrice: Int? = bundle.regularPrice,
    val loading: Boolean = false,
    val error: String? = null,
) {
    val valid: Boolean
        get() = bundle.groups.all { group ->
            val count = selections.count { it.groupId == group.id }
            // With minSelected 1 and maxSelected 2, one or two selections in that group pass,
            // while zero or three fail.
            count in group.minSelected..group.maxSelected
        } && price != null && bundle.isSellable

    /** In a fixed bundle every group is part of the set and cannot be changed. */
    val fixedGroupIds: Set<Int>
        get() = if (bundle.bundleType == "fixed") bundle.groups.map { it.id }.toSet() else emptySet()
}
