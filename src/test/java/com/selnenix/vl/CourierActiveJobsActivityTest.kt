/*
 * Checks the courier's active-jobs list: two orders accepted for one online courier show in the
 * count, but not under the default filter. The «Другие» filter lists them, and tapping one opens
 * the job screen.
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
class CourierActiveJobsActivityTest {
    private val host = AppHost()

    @Test
    fun courierPicksOneOfHisActiveJobs() {
        val courier = host.approvedCourier("79995550652")
        CourierMobileApi.setOnline(courier, true)
        val customer = fundedCustomer("79995550661")
        // Each request is created with null in the argument positions used here and accepted at
        // once, and only the ids are kept.
        val jobs = listOf("ул Светланская, 20", "ул Алеутская, 11").map { address ->
            CourierMobileApi.createRequest(customer, 1, address, null, null, "Пётр", "+79990000077", null, 1).id.also { CourierMobileApi.acceptOffer(courier, it) }
        }
        val list = host.start(Intent(host.app, CourierActiveJobsActivity::class.java).putExtra("courier_user_id", courier))
        // The count shows 2 while the default filter is empty.
        assertTrue(list, "Активных заказов: 2" in list && "Нет заказов в этом фильтре" in list)
        // Jobs without a pickup time go under «Другие».
        val other = host.tap("Другие")
        assertTrue(other, jobs.all { "Заказ №$it" in other } && "Забрать: Как можно скорее" in other)
        val job = host.tap("Заказ №${jobs[1]}")
        // Tapping the second job opens CourierJobActivity at its address, with the first step's
        // action button showing.
        assertTrue(job, host.activity is CourierJobActivity && "ул Алеутская, 11" in job && "Еду за заказом" in job)
    }
}
