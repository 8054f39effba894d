/*
 * Collects the transfer view model's events with a CourierTransferEventCollector bound to the
 * given context, nav controller and route, suspending while collection runs.
 */
package com.selnenix.vl.courier

import android.content.Context
import androidx.navigation.NavHostController
import com.selnenix.vl.courier.transfer.CourierTransferViewModel

private suspend fun collectTransferEvents(
    vm: CourierTransferViewModel,
    context: Context,
    navController: NavHostController,
    route: CourierCabinetRoute.Transfer,
) = vm.events.collect(CourierTransferEventCollector(context, navController, route))
