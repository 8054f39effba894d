/*
 * Carries one page of partner couriers together with total, online and offline counts.
 */
package com.selnenix.vl

data class PartnerCouriersPageDto(val items: List<PartnerCourierDto>, val total: Int, val online: Int, val offline: Int)
