/*
 * Holds the task detail screen's loaded task, loading flag and error.
 */
package com.selnenix.vl.partner.tasks

import com.selnenix.vl.PartnerTaskDto

data class PartnerTaskDetailUiState(
    val item: PartnerTaskDto? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
