/*
 * Turns transfer view-model events into UI effects: a toast event shows its message as a long
 * toast, and a navigate event opens the job screen.
 */
package com.selnenix.vl.courier

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import com.selnenix.vl.courier.transfer.CourierTransferViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class CourierTransferEventCollector(
    private val context: Context,
    private val navController: NavHostController,
    private val route: CourierCabinetRoute.Transfer,
) : FlowCollector<CourierTransferViewModel.TransferEvent> {
    override suspend fun emit(event: CourierTransferViewModel.TransferEvent) {
        when (event) {
            is CourierTransferViewModel.TransferEvent.ShowToast ->
                Toast.makeText(context, event.message, Toast.LENGTH_LONG).show()
            is CourierTransferViewModel.TransferEvent.NavigateToJob ->
                navController.navigate(CourierCabinetRoute.Job(route.requestId)) {
                    // Popping Transfer inclusively means pressing back on the job screen skips the
                    // finished transfer screen.
                    popUpTo(CourierCabinetRoute.Transfer::class) { inclusive = true }
                }
        }
    }
}
