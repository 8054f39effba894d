/*
 * Holds one page of partner tasks, with the total, limit and offset used for paging.
 */
package com.selnenix.vl

data class PartnerTasksPageDto(
    val items: List<PartnerTaskDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
