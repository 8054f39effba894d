/*
 * Shows each message from the view model's event flow as a long toast.
 */
package com.selnenix.vl.courier.rental.components

import android.content.Context

import com.selnenix.vl.courier.rental.RentalViewModel

internal suspend fun collectRentalEvents(vm: RentalViewModel, context: Context) {
    vm.events.collect(RentalEventCollector(context))
}
