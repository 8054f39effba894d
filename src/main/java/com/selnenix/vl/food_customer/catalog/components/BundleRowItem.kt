/*
 * Renders one bundle of a lazy list as a catalog card whose click forwards that bundle.
 */
package com.selnenix.vl.food_customer.catalog.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.FoodPublicBundleDto

class BundleRowItem(
    private val items: List<FoodPublicBundleDto>,
    private val onClick: (FoodPublicBundleDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws; scope is not used here.
        val b = items[index]
        BundleCatalogCard(b, { onClick(b) })
    }
}
