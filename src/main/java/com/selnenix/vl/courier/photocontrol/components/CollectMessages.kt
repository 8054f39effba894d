/*
 * Shows each message collected from the view model's messages flow as a short toast while
 * collection runs.
 */
package com.selnenix.vl.courier.photocontrol.components

import android.content.Context
import android.widget.Toast
import com.selnenix.vl.courier.photocontrol.PhotoControlViewModel

internal suspend fun collectMessages(vm: PhotoControlViewModel, context: Context) {
    vm.messages.collect { message ->
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
