/*
 * Displays every string emitted to it as a long toast in the held context, one toast per value.
 */
package com.selnenix.vl.courier.rental.components

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class RentalEventCollector(
    private val context: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
