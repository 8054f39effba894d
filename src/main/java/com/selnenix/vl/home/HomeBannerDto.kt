/*
 * Holds one Home banner; a blank deliveryToken makes BannerEventQueue send its events immediately
 * instead of queueing them.
 */
package com.selnenix.vl.home

data class HomeBannerDto(
    val id: Int,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val ctaText: String,
    val targetType: String,
    val targetValue: String,
    val foodPointTitle: String = "",
    val deliveryToken: String = "",
    val endAt: String? = null
)
