/*
 * Checks that a job the courier has accepted appears in the active jobs list and that tapping it
 * passes the request id to the screen's open callback. An approved courier goes on line, a funded
 * customer creates a request, and the courier accepts it before the screen is composed. The model
 * is reloaded first, and the group of pickups without a time must be expanded to show the job.
 */
package com.selnenix.vl.courier.active_jobs

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.launch.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierActiveJobsScreenTest {
    private val host = AppHost()

    @Test
    fun courierOpensAnAcceptedJobFromTheList() {
        val id = host.approvedCourier("79995550506")
        CourierMobileApi.setOnline(id, true)
        val request = CourierMobileApi.createRequest(fundedCustomer("79995552000"), 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        CourierMobileApi.acceptOffer(id, request.id)
        var opened = 0
        val vm = CourierActiveJobsViewModel(host.app, id)
        // Loads the model before the screen is composed, as the route would on resume, so the
        // first frame already has the job.
        vm.reload()
        // The third callback stores the id of the job that was opened; the first two do nothing.
        host.showRoute { CourierActiveJobsScreen(vm, {}, { opened = it }) }
        // An order without a pickup time is listed under «Позже».
        host.settle(until = { "Позже · 1" in it })
        host.tap("Позже · 1")
        val list = host.settle(until = { "Пекарня «Колосок»" in it })
        assertTrue(list, "Пекарня «Колосок»" in list)
        host.tap("Пекарня «Колосок»")
        // Equal ids show that the tap reports the accepted request, not some other entry.
        assertEquals(request.id, opened)
    }
}
