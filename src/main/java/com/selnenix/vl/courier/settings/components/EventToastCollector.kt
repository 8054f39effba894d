/*
 * Shows each string emitted into it as a long-duration Android toast, built with the context
 * passed to the constructor.
 */
package com.selnenix.vl.courier.settings.components

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class EventToastCollector(
    private val context: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
