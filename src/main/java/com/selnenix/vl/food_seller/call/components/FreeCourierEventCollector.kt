/*
 * Turns each FreeCourierEvent collected from a flow into a UI effect. A toast is shown at once,
 * and a share request is stored in the shared MutableState so the composable can render it. A
 * dismissal calls onBack.
 */
package com.selnenix.vl.food_seller.call.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.selnenix.vl.food_seller.call.FreeCourierEvent
import kotlinx.coroutines.flow.FlowCollector

private class FreeCourierEventCollector(
    private val context: Context,
    private val onBack: () -> Unit,
    private val shareSheet: MutableState<FreeCourierEvent.ShowShareSheet?>,
) : FlowCollector<FreeCourierEvent> {
    override suspend fun emit(value: FreeCourierEvent) {
        when (value) {
            is FreeCourierEvent.ShowToast -> Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
            is FreeCourierEvent.ShowShareSheet -> shareSheet.value = value
            FreeCourierEvent.Dismissed -> onBack()
        }
    }
}
