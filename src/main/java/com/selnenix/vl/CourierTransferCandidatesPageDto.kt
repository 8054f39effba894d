/*
 * Groups a list of transfer candidates with a total count and an XP penalty figure.
 */
package com.selnenix.vl

data class CourierTransferCandidatesPageDto(
    val items: List<CourierTransferCandidateDto>,
    val total: Int,
    val transferXpPenalty: Int
)
