/*
 * Checks that a job completed through the API shows in the courier's history and that tapping it
 * reports its request id. The courier accepts a funded customer's request and moves it through
 * every status up to delivered before the screen is composed.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.courier.CourierJobHistoryViewModel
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
class CourierJobHistoryScreenTest {
    private val host = AppHost()

    @Test
    fun historyListsTheCouriersFinishedJobs() {
        val id = host.approvedCourier("79995550602")
        CourierMobileApi.setOnline(id, true)
        val requestId = CourierMobileApi.createRequest(fundedCustomer("79995552000"), 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1).id
        CourierMobileApi.acceptOffer(id, requestId)
        // The statuses are sent one by one in this order, taking the job from accepted to
        // delivered.
        listOf("to_pickup", "arrived_pickup", "picked_up", "delivered").forEach { CourierMobileApi.updateJobStatus(id, requestId, it) }
        var opened = 0
        // The model is created inside the composition and never reloaded by hand, so the list has
        // to load on its own.
        host.showRoute { CourierJobHistoryScreen(CourierJobHistoryViewModel(host.app, id), {}, { opened = it }) }
        val list = host.settle(until = { "Пекарня «Колосок»" in it })
        assertTrue(list, "Пекарня «Колосок»" in list)
        host.tap("Пекарня «Колосок»")
        // The id sent to the open callback must be the delivered request's id.
        assertEquals(requestId, opened)
    }
}
