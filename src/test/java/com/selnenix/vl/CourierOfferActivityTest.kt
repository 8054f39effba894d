/*
 * Tests the courier offer screen, which the offer() helper opens with the courier and request ids
 * under the activity's own extra keys. One case accepts the offer. It checks that the backend stub
 * stores the request as accepted by that courier and that the app moves on to MainActivity showing
 * the job's first step. The other case declines and checks the offer's stored status and that the
 * accept button is gone.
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
@Config(qualifiers = "w360dp-h900dp")
class CourierOfferActivityTest {
    private val host = AppHost()

    private fun offer(courier: Int, requestId: Int) = host.start(
        Intent(host.app, CourierOfferActivity::class.java)
            .putExtra(CourierOfferActivity.EXTRA_USER_ID, courier)
            .putExtra(CourierOfferActivity.EXTRA_REQUEST_ID, requestId),
    )

    @Test
    fun courierAcceptsTheOffer() {
        val courier = host.approvedCourier("79995550631")
        CourierMobileApi.setOnline(courier, true)
        val request = CourierMobileApi.createRequest(fundedCustomer("79995552130"), 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        offer(courier, request.id)
        // Settles until the accept label is drawn; only then must the address be on screen.
        assertTrue(host.screen(), "ул Светланская, 20" in host.settle({ "Принять" in it }))
        host.tap("Принять")
        // single also asserts that exactly one stored request has this id.
        val job = CourierBackend.current!!.requests.single { it.getInt("id") == request.id }
        assertEquals("accepted" to courier, job.getString("status") to job.getInt("accepted_courier_user_id"))
        // The accepted offer hands over to the courier cabinet's job.
        val opened = host.settle(until = { "Еду за заказом" in it })
        assertTrue(opened, host.activity is MainActivity && "Еду за заказом" in opened)
    }

    @Test
    fun declinedOfferCanNoLongerBeAnswered() {
        val courier = host.approvedCourier("79995550632")
        CourierMobileApi.setOnline(courier, true)
        val request = CourierMobileApi.createRequest(fundedCustomer("79995552131"), 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        offer(courier, request.id)
        host.settle({ "Отклонить" in it })
        val after = host.tap("Отклонить")
        assertTrue(after, "Принять" !in after)
        // single asserts there is exactly one offer for the request, and its stored status must be
        // declined.
        assertEquals("declined", CourierBackend.current!!.offers.single { it.getInt("request_id") == request.id }.getString("status"))
    }
}
