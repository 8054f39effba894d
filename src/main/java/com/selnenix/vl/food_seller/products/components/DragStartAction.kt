/*
 * Begins a category drag by marking this id as the dragged one.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.runtime.MutableState

internal class DragStartAction(
    private val id: Int,
    private val draggingCat: MutableState<Int?>,
    private val acc: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        draggingCat.value = id
        // This keeps drag left over from an earlier gesture out of the new one.
        acc.value = 0f
    }
}
