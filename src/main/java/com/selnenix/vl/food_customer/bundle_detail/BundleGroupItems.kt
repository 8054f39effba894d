/*
 * Adds one lazy-list item per bundle group, each showing a group card wired to the view model's
 * item, variant and modifier handlers.
 */
package com.selnenix.vl.food_customer.bundle_detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.selnenix.vl.FoodPublicBundleGroupDto

/** One card per bundle group; the state is read through its delegate inside each item. */
internal fun LazyListScope.bundleGroupItems(
    groups: List<FoodPublicBundleGroupDto>,
    vm: FoodCustomerBundleDetailViewModel,
    stateDelegate: State<BundleDetailState>,
) {
    items(groups) { group ->
        val state by stateDelegate
        BundleGroupCard(
            group,
            state.selections,
            state.bundle.bundleType == "fixed",
            vm::toggleItem,
            vm::selectVariant,
            vm::toggleModifier,
        )
    }
}
