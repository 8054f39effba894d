/*
 * Checks handing an accepted job to another online courier. A colleague and the courier both go
 * online, the courier accepts a request, and the transfer screen is opened with the courier, the
 * request and the XP penalty read from fetchJobById. Tapping the colleague's entry must move the
 * request's accepted courier to the colleague in the backend stub and leave the job screen on top.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CourierTransferActivityTest {
    private val host = AppHost()

    @Test
    fun courierHandsHisJobToAColleague() {
        val colleague = host.approvedCourier("79995550654")
        CourierMobileApi.setOnline(colleague, true)
        val courier = host.approvedCourier("79995550655")
        CourierMobileApi.setOnline(courier, true)
        val customer = fundedCustomer("79995550663")
        val request = CourierMobileApi.createRequest(customer, 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1).id
        CourierMobileApi.acceptOffer(courier, request)
        // The job is fetched after acceptance so its transfer penalty can be passed in and
        // compared.
        val job = CourierMobileApi.fetchJobById(courier, request)
        val list = host.start(Intent(host.app, CourierTransferActivity::class.java)
            .putExtra("user_id", courier).putExtra("request_id", request).putExtra("xp_penalty", job.transferXpPenalty))
        // The screen must repeat the exact penalty it was given and list the colleague.
        assertTrue(list, "Передача заказа снимет ${job.transferXpPenalty} XP" in list && "Курьер #$colleague" in list)
        host.tap("Курьер #$colleague")
        assertEquals(colleague, CourierBackend.current!!.requests.first { it.getInt("id") == request }.getInt("accepted_courier_user_id"))
        assertTrue(host.activity is CourierJobActivity)
    }
}
