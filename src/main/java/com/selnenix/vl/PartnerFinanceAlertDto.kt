/*
 * Carries one alert as a level string, title and optional hint.
 */
package com.selnenix.vl

data class PartnerFinanceAlertDto(
    val level: String,
    val title: String,
    val hint: String?,
)
