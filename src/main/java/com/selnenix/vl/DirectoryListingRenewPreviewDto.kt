/*
 * Carries the figures for renewing one listing under a tariff: price, currency, balance, whether
 * tokens suffice, the current and new period bounds and the tariffs available.
 */
package com.selnenix.vl

/**
 * Only the last four parameters have defaults, so every other value must be passed; the three
 * period fields may be null.
 */
data class DirectoryListingRenewPreviewDto(
    val listingId: Int,
    val subscriptionId: Int,
    val tariffId: Int,
    val tariffName: String,
    val durationDays: Int,
    val price: Int,
    val currency: String,
    val chargeSource: String,
    val balance: Int,
    val enoughTokens: Boolean,
    val periodStartsAt: String?,
    val periodEndsAt: String?,
    val newPeriodEndsAt: String?,
    val daysLeft: Int,
    val isPromoted: Boolean = false,
    val currentTariffId: Int = 0,
    val currentTariffAvailable: Boolean = true,
    val availableTariffs: List<DirectoryTariffDto> = emptyList(),
)
