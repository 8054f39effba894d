/*
 * Loads the seller storefront banner for the selected organization and the given user id.
 */
package com.selnenix.vl.home

import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerHomeStorefrontBannerDto

internal class StorefrontBannerLoader(
    private val selectedOrgId: Int?,
    private val uid: Int,
) {
    /**
     * With no selected organization there is no banner.
     */
    suspend operator fun invoke(): FoodSellerHomeStorefrontBannerDto? = selectedOrgId?.let { FoodSellerApi.fetchHomeStorefrontBanner(it, uid) }
}
