/*
 * Holds one page of partner update news items as a plain list.
 */
package com.selnenix.vl

data class PartnerUpdatesPageDto(
    val items: List<PartnerUpdateNewsDto>
)
