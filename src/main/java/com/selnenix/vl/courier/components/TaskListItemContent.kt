/*
 * Draws one lazy-list row by reading the task at index, building an open-task callback and
 * rendering a TaskCard with item animation.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selnenix.vl.CourierTaskDto

internal class TaskListItemContent(
    private val items: List<CourierTaskDto>,
    private val onOpenTask: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // Keyed on both inputs, so the callback survives recomposition and is rebuilt only when
        // one changes.
        val openTask = remember(onOpenTask, task) {
            OpenTaskAction(onOpenTask, task)
        }
        // animateItem is a LazyItemScope member, so it needs this receiver.
        with(scope) {
            TaskCard(task, openTask, Modifier.animateItem())
        }
    }
}
