/*
 * Checks the courier's job history screen. One request is accepted and marked delivered, and a
 * second is only accepted. The history is then opened for that courier, and its summary, earnings
 * and per-job lines are asserted before a tap opens one job.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.launch.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CourierJobHistoryActivityTest {
    private val host = AppHost()

    @Test
    fun courierSeesTodaysJobsAndEarnings() {
        val courier = host.approvedCourier("79995550653")
        CourierMobileApi.setOnline(courier, true)
        val customer = fundedCustomer("79995550662")
        val done = CourierMobileApi.createRequest(customer, 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        CourierMobileApi.acceptOffer(courier, done.id)
        CourierMobileApi.updateJobStatus(courier, done.id, "delivered", null, null, null, null, null)
        val open = CourierMobileApi.createRequest(customer, 1, "ул Алеутская, 11", null, null, "Пётр", "+79990000077", null, 1).id
        CourierMobileApi.acceptOffer(courier, open)
        // The reward comes from the created request, so the expected crystal text follows the
        // backend's value rather than a fixed number; !! fails if the request carries no reward.
        val reward = done.courierRewardTokens!!
        val history = host.start(Intent(host.app, CourierJobHistoryActivity::class.java).putExtra("courier_user_id", courier))
        // Two jobs are counted but only one is delivered: the still-open second request counts
        // toward the total but not toward the delivered figure.
        assertTrue(history, "Заказов: 2 · доставлено: 1 · отменено: 0" in history && "$reward кристаллов" in history && "+$reward кристаллов" in history)
        val job = host.tap("Заявка №${done.id}")
        assertTrue(job, host.activity is CourierJobActivity && "Заказ №${done.id}" in job)
    }
}
