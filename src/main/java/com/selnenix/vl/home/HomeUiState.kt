/*
 * Holds everything the home screen shows as one immutable value: greeting and header text,
 * notification count, modules, news, banners, courier and storefront data, and a recipient
 * delivery request. It also carries loading and picker flags alongside that data.
 */
package com.selnenix.vl.home

import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierRecipientCurrentRequestDto
import com.selnenix.vl.FoodSellerHomeStorefrontBannerDto
import com.selnenix.vl.FoodSellerHomeStorefrontChoiceDto
import com.selnenix.vl.NewsItemDto

/**
 * Every property has a default, so HomeUiState() is an empty, non-refreshing state. modulesLoaded
 * and modulesError are separate fields, so an empty homeModules list alone does not tell whether
 * modules finished loading or failed.
 */
data class HomeUiState(
    val greetingText: String = "",
    val cityText: String = "",
    val versionText: String = "",
    val avatarUrl: String? = null,
    val notificationCount: Int = 0,
    val isGuest: Boolean = false,
    val isRefreshing: Boolean = false,
    val showMaintenance: Boolean = false,
    val homeModules: List<HomeModuleDto> = emptyList(),
    val modulesError: String? = null,
    val modulesLoaded: Boolean = false,
    val newsItems: List<NewsItemDto> = emptyList(),
    val banner: HomeBannerDto? = null,
    val banners: List<HomeBannerDto> = emptyList(),
    val bannerSettings: BannerCarouselSettings = BannerCarouselSettings(),
    val courierProfile: CourierProfileDto? = null,
    val courierOnlineElapsed: String = "",
    val storefrontBanner: FoodSellerHomeStorefrontBannerDto? = null,
    val storefrontChoices: List<FoodSellerHomeStorefrontChoiceDto> = emptyList(),
    val selectedStorefrontOrgId: Int? = null,
    val storefrontLoading: Boolean = false,
    val showStorefrontPicker: Boolean = false,
    val recipientDelivery: CourierRecipientCurrentRequestDto? = null,
)
