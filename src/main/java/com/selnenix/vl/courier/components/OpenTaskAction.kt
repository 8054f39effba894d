/*
 * Click callback that calls onOpenTask with the id of the task captured at construction.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierTaskDto

internal class OpenTaskAction(
    private val onOpenTask: (Int) -> Unit,
    private val task: CourierTaskDto
) : () -> Unit {
    override fun invoke() {
        onOpenTask(task.id)
    }
}
