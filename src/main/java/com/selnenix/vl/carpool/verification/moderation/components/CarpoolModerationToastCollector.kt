/*
 * Shows every string emitted into it as a short Toast, so a message flow can be collected
 * directly.
 */
package com.selnenix.vl.carpool.verification.moderation.components

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

class CarpoolModerationToastCollector(
    private val context: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}
