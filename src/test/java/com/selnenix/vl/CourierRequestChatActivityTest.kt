/*
 * Exercises the request chat between a customer and the courier who accepted the request. Both are
 * set up through CourierMobileApi, and the chat() helper opens the chat with the activity's own
 * extra keys. The first test sends from the customer's screen, reads the message back through the
 * courier's API call, then posts a courier reply through the API and waits for it to appear. The
 * second walks a request through every job status up to delivered and checks that its chat is
 * archived, read-only, and has no stored messages.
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
class CourierRequestChatActivityTest {
    private val host = AppHost()

    private fun chat(userId: Int, requestId: Int) = host.start(
        Intent(host.app, CourierRequestChatActivity::class.java)
            .putExtra(CourierRequestChatActivity.EXTRA_USER_ID, userId)
            .putExtra(CourierRequestChatActivity.EXTRA_REQUEST_ID, requestId),
    )

    @Test
    fun customerAndCourierWriteToEachOther() {
        val courier = host.approvedCourier("79995550611")
        CourierMobileApi.setOnline(courier, true)
        val customer = fundedCustomer("79995552110")
        val request = CourierMobileApi.createRequest(customer, 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        CourierMobileApi.acceptOffer(courier, request.id)
        chat(customer, request.id)
        // The title is checked only after the courier's label has loaded.
        assertTrue(host.screen(), "Курьер · Заявка" in host.settle({ "Курьер #$courier" in it }))
        host.type("", "Подъезд со двора")
        host.tap("[Отправить]")
        // Reading through the courier's API proves the message reached the backend for the other
        // party, not just the local screen.
        assertEquals(listOf("Подъезд со двора"), CourierMobileApi.fetchRequestChat(courier, request.id).messages.map { it.text })
        // The courier answers from the job screen; the customer's chat polls it in.
        CourierMobileApi.sendRequestChatMessage(courier, request.id, "Понял, буду через 5 минут")
        // The reply was sent outside the screen, so the test settles until the chat has picked it
        // up.
        assertTrue(host.screen(), "Понял, буду через 5 минут" in host.settle({ "Понял, буду через 5 минут" in it }))
    }

    @Test
    fun chatOfADeliveredRequestIsReadOnly() {
        val courier = host.approvedCourier("79995550612")
        CourierMobileApi.setOnline(courier, true)
        val customer = fundedCustomer("79995552111")
        val request = CourierMobileApi.createRequest(customer, 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        CourierMobileApi.acceptOffer(courier, request.id)
        // The job statuses are applied one at a time, in this order, to reach delivered.
        listOf("to_pickup", "arrived_pickup", "picked_up", "on_the_way", "delivered").forEach { CourierMobileApi.updateJobStatus(courier, request.id, it) }
        val screen = chat(customer, request.id)
        assertTrue(screen, "Запрос архивирован - чат только для чтения" in host.settle({ "архивирован" in it }) && "[Отправить]" !in host.screen())
        // No stored chat rows exist for the request, so the read-only chat was never written to.
        assertTrue(CourierBackend.current!!.requestChats.none { it.getInt("request_id") == request.id })
    }
}
