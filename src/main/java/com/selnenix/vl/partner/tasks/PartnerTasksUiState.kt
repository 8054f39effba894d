/*
 * Immutable snapshot holding the loaded tasks, a loading flag and optional error text.
 */
package com.selnenix.vl.partner.tasks

import com.selnenix.vl.PartnerTaskDto

data class PartnerTasksUiState(
    val items: List<PartnerTaskDto> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
