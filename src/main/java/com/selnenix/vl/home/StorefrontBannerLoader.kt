package com.selnenix.vl.home

import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerHomeStorefrontBannerDto

internal class StorefrontBannerLoader(
    private val selectedOrgId: Int?,
    private val uid: Int,
) {
    /**
     * A null selectedOrgId is passed through unchanged; the banner may be null.
     */
    suspend operator fun invoke(): FoodSellerHomeStorefrontBannerDto? = FoodSellerApi.fetchHomeStorefrontBanner(selectedOrgId, uid)
}
