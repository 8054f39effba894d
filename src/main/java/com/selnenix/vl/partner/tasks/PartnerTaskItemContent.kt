/*
 * Renders the item at a given list index as a padded PartnerTaskCard, and a click passes that same
 * task to onTaskClick. The cast assumes every item in the list is a PartnerTaskDto, so any other
 * item throws ClassCastException.
 */
package com.selnenix.vl.partner.tasks

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenix.vl.PartnerTaskDto

internal class PartnerTaskItemContent(
    private val items: List<Any?>,
    private val onTaskClick: (PartnerTaskDto) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val task = items[index] as PartnerTaskDto
        PartnerTaskCard(
            task,
            { onTaskClick(task) },
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
        )
    }
}
