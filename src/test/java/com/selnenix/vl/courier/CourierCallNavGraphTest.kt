/*
 * Hosts the customer's courier-call navigation graph in a bare AppCompatActivity and drives it
 * against the courier stub. The tests play the courier's side directly through CourierMobileApi,
 * creating, accepting and advancing requests. They then check what the customer sees and what the
 * stub stored for each flow: the request list and history, cancelling, rating, opening from a
 * notification, and passing a partner restaurant's order number. acceptedRequest sets up the
 * common case of an on-line courier who has accepted a request.
 */
package com.selnenix.vl.courier

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.MainActivity
import com.selnenix.vl.NotificationsActivity
import com.selnenix.vl.SMART_ORDER_CODE
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.CourierBackend
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierCallNavGraphTest {
    private val host = AppHost()

    /** The customer's call graph as MainActivity (an AppCompatActivity) hosts it, opened at [start]. */
    private fun showGraph(userId: Int, start: CourierCallRoute): String = host.compose(AppCompatActivity::class.java) { activity ->
        val nav = rememberNavController()
        // The graph's exit callback finishes the hosting activity.
        NavHost(nav, startDestination = start) { courierCallGraph(nav, userId) { activity.finish() } }
    }

    /** A request of [customer] that an on-line courier has accepted; the courier's id and the request's. */
    private fun acceptedRequest(customer: Int, courierPhone: String): Pair<Int, Int> {
        val courier = host.approvedCourier(courierPhone)
        CourierMobileApi.setOnline(courier, true)
        // Point 1 with no scheduled time, after the courier has been set on line.
        val request = CourierMobileApi.createRequest(customer, 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        CourierMobileApi.acceptOffer(courier, request.id)
        return courier to request.id
    }

    /**
     * The raw request JSON held by the courier stub; single() fails if the id is missing or
     * repeated.
     */
    private fun stored(id: Int) = CourierBackend.current!!.requests.single { it.getInt("id") == id }

    @Test
    fun customerOpensARequestFromTheListAndSeesItsHistory() {
        val customer = fundedCustomer("79995552100")
        val request = CourierMobileApi.createRequest(customer, 1, "ул Алеутская, 5", null, null, "Анна", "+79990000078", null, 1)
        val list = showGraph(customer, CourierCallRoute.MyRequests)
        // The list is matched by the request's public code, which is also what the next line taps.
        assertTrue(list, request.publicCode in host.settle({ request.publicCode in it }) && "ул Алеутская, 5" in list)
        host.tap(request.publicCode)
        assertTrue(host.screen(), "Ищем курьера" in host.settle({ "История доставки" in it }))
        val history = host.tap("История доставки")
        assertTrue(history, "Новая" in history)
    }

    @Test
    fun customerCancelsAnAcceptedRequest() {
        val customer = fundedCustomer("79995552101")
        val (_, id) = acceptedRequest(customer, "79995550601")
        showGraph(customer, CourierCallRoute.Request(id))
        assertTrue(host.screen(), "Курьер назначен" in host.settle({ "История доставки" in it }))
        host.scroll(3000)
        host.tap("Отменить заявку")
        // The first tap opens a confirmation, and tapTop presses its button of the same name,
        // which lies above the page's button.
        host.tapTop("Отменить заявку")
        val canceled = host.settle({ "Доставка отменена" in it })
        assertTrue(canceled, "Доставка отменена" in canceled && "Отменено заказчиком" in canceled)
        assertEquals("canceled", stored(id).getString("status"))
        // Cancelled within the grace period after the courier was assigned: the whole price goes back.
        host.scroll(-3000)
        assertTrue(host.screen(), "Возвращено 150 💎" in host.settle({ "Возвращено" in it }))
        // After the 150 is returned, the customer's token balance reads 1000.
        assertEquals(1000, AuthBackend.current!!.tokens(customer))
    }

    @Test
    fun customerRatesTheCourierOfADeliveredRequest() {
        val customer = fundedCustomer("79995552102")
        val (courier, id) = acceptedRequest(customer, "79995550602")
        // Steps the courier through each status in order, up to delivered.
        listOf("to_pickup", "arrived_pickup", "picked_up", "on_the_way", "delivered").forEach { CourierMobileApi.updateJobStatus(courier, id, it) }
        showGraph(customer, CourierCallRoute.Request(id))
        // The pending review opens the rating sheet by itself.
        assertTrue(host.screen(), "Оцените курьера" in host.settle({ "Оцените курьера" in it }))
        // The fourth star and the comment are sent together by "Отправить".
        host.tap("#ratingStar4")
        host.type("#ratingCommentInput", "Быстро")
        host.tap("Отправить")
        // Waits for the sheet to close before reading what the stub stored.
        host.settle({ "Оцените курьера" !in it })
        val review = stored(id).getJSONObject("customer_review")
        assertEquals(4 to "Быстро", review.getInt("rating") to review.getString("comment"))
    }

    @Test
    fun sendingTheRatingSheetWithoutAStarSendsNothing() {
        val customer = fundedCustomer("79995552103")
        val (courier, id) = acceptedRequest(customer, "79995550603")
        listOf("to_pickup", "arrived_pickup", "picked_up", "on_the_way", "delivered").forEach { CourierMobileApi.updateJobStatus(courier, id, it) }
        showGraph(customer, CourierCallRoute.Request(id))
        host.settle({ "Оцените курьера" in it })
        // With no star chosen, the tap leaves the sheet open and no review is stored.
        assertTrue(host.tap("Отправить"), "Оцените курьера" in host.screen())
        assertTrue(!stored(id).has("customer_review"))
    }

    @Test
    fun theCustomerOpensTheDeliveryByItsCodeFromTheStageNotification() {
        val customer = fundedCustomer("79995552104")
        val (_, id) = acceptedRequest(customer, "79995550604")
        // Unlike the other tests, the customer is also signed into the app here, for the
        // notifications screen.
        host.signIn("79995552104")
        val code = stored(id).getString("public_code")
        // The stored public code must fit SMART_ORDER_CODE.
        assertTrue(code, SMART_ORDER_CODE.matches(code))
        val notifications = host.start(Intent(host.app, NotificationsActivity::class.java))
        assertTrue(notifications, "Доставка $code" in host.settle({ "Курьер назначен" in it }))
        host.tap("Открыть доставку")
        // The link goes through MainActivity's delivery push path, which finds the request by its code.
        val screen = host.settle({ "История доставки" in it })
        assertTrue(screen, host.activity is MainActivity && "ул Светланская, 20" in screen)
    }

    @Test
    fun aPartnerRestaurantsCustomerPassesTheOrderNumberToTheCourier() {
        val customer = fundedCustomer("79995552105")
        // The restaurant's city day is set where it is midday now, so a pickup in an hour is today.
        CourierBackend.current!!.points.first { it.getInt("id") == 2 }.put("timezone", ZoneOffset.ofHours(12 - Instant.now().atZone(ZoneOffset.UTC).hour).id)
        // One hour ahead, truncated to whole minutes.
        val at = Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.MINUTES).toString()
        // Point 2's preflight price for that time and place is passed as the request's price.
        val price = CourierMobileApi.preflightPoint(customer, 2, at, 43.116, 131.883, null, false).getInt("price_tokens")
        val request = CourierMobileApi.createRequest(customer, 2, "ул Алеутская, 11", at, null, "Анна", "+79990000078", null, null, null, null, null, price)
        showGraph(customer, CourierCallRoute.Request(request.id))
        host.settle({ "Передать номер курьеру" in it })
        host.type("Номер заказа", "4821")
        host.tap("Передать номер курьеру")
        assertTrue(host.screen(), "Номер передан" in host.settle({ "Номер передан" in it }))
        // The typed number is stored on the request as smart_order_number.
        assertEquals("4821", stored(request.id).getString("smart_order_number"))
    }
}
