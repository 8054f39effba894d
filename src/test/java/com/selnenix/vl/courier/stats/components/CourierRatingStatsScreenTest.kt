/*
 * Builds one delivered job with a customer review through `CourierMobileApi`, then checks that the
 * rating stats screen lists it. The job goes through accept and every status step up to delivered
 * before the review is written. The screen must show the review text, the average header with a
 * count of one, and the customer's id.
 */
package com.selnenix.vl.courier.stats.components

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.courier.stats.CourierRatingStatsViewModel
import com.selnenix.vl.launch.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierRatingStatsScreenTest {
    private val host = AppHost()

    @Test
    fun courierSeesTheCustomersReviewOfADeliveredJob() {
        val id = host.approvedCourier("79995550603")
        // The courier goes online before the offer is accepted.
        CourierMobileApi.setOnline(id, true)
        val customer = fundedCustomer("79995552000")
        val request = CourierMobileApi.createRequest(customer, 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        CourierMobileApi.acceptOffer(id, request.id)
        // The statuses are sent in this order, one call each, to move the job from accepted to
        // delivered.
        listOf("to_pickup", "arrived_pickup", "picked_up", "delivered").forEach { CourierMobileApi.updateJobStatus(id, request.id, it) }
        // The customer rates the delivered job 4 with a comment. That comment is the text the
        // screen is awaited on.
        CourierMobileApi.createRequestReview(customer, request.id, 4, "Быстро и аккуратно")
        host.showRoute { CourierRatingStatsScreen(CourierRatingStatsViewModel(host.app, id), {}) }
        val screen = host.settle(until = { "Быстро и аккуратно" in it })
        // One review gives the header count of 1, and the customer shows up by numeric id as
        // `Клиент #<id>`.
        assertTrue(screen, "Быстро и аккуратно" in screen && "Средняя оценка · 1 отзывов" in screen && "Клиент #$customer" in screen)
    }
}
