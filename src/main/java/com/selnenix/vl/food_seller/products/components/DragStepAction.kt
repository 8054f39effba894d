package com.selnenix.vl.food_seller.products.components

import androidx.compose.runtime.MutableState

internal class DragStepAction(
    private val id: Int,
    private val threshold: Float,
    private val acc: MutableState<Float>,
    private val order: MutableState<List<Int>>,
) : (Float) -> Unit {
    override fun invoke(delta: Float) {
        // Moves the dragged category one slot once the accumulated drag passes the threshold
        acc.value += delta
        val idx = order.value.indexOf(id)
        when {
            // Negative accumulated drag moves up; the first slot cannot move further up.
            acc.value <= -threshold && idx > 0 -> {
                order.value = order.value.toMutableList().also { it.add(idx - 1, it.removeAt(idx)) }
                // Reset per move: threshold 40 and 100 in steps of 10 moves two slots.
                acc.value = 0f
            }
            acc.value >= threshold && idx < order.value.lastIndex -> {
                order.value = order.value.toMutableList().also { it.add(idx + 1, it.removeAt(idx)) }
                acc.value = 0f
            }
            // Drag toward an end the category already occupies is not kept.
            acc.value < 0f && idx == 0 || acc.value > 0f && idx == order.value.lastIndex -> {
                acc.value = 0f
            }
        }
    }
}
