/*
 * Holds the errand tariff that ErrandsApi.parseConfig builds from the config answer. When the
 * fields are absent, the maximum reward defaults to Int.MAX_VALUE and the maximum interval to 120
 * minutes.
 */
package com.selnenix.vl.errands

data class ErrandTariffDto(
    val enabled: Boolean,
    val feeTokens: Int,
    val minRewardKopecks: Int,
    val maxRewardKopecks: Int,
    val minLeadMinutes: Int,
    val maxIntervalMinutes: Int,
    val allowRewardIncrease: Boolean,
    val prohibitedText: String?,
    val settlements: List<ErrandSettlement>,
    /** Границы зоны действия в виде GeoJSON-строки. */
    val serviceAreaGeoJson: String? = null,
    val allowChatAttachments: Boolean = false,
)
