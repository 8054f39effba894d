/*
 * Covers three customer-side courier screens backed by the courier backend stub. The first orders
 * a courier from a pickup point with a changed delivery address. The second opens the customer's
 * own request and checks its timeline. The third lists offers for a second user, where only the
 * request scheduled for later must appear. Each test signs a phone in, funds that phone via
 * fundedCustomer, and starts the screen with the user id as the courier_user_id extra.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.CourierBackend
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CourierPointsActivityTest {
    private val host = AppHost()

    @Test
    fun customerOrdersCourierFromPoint() {
        val customer = host.signIn("79001240001").id!!.toInt()
        // Funds the phone just signed in; its return value is discarded, and the test keeps the id
        // from signIn.
        fundedCustomer("79001240001")
        host.start(Intent(host.app, CourierPointsActivity::class.java).putExtra("courier_user_id", customer))
        host.tap("Пекарня «Колосок»")
        host.tap("Заказать курьера")
        host.tap("Изменить адрес")
        // The #-prefixed target names the dialog's address input rather than a visible text.
        host.type("#dialogDeliveryAddressInput", "ул Пушкинская, 5, кв 3")
        host.tap("Готово")
        val shown = host.tap("Создать заявку")
        // single asserts the customer created exactly one request.
        val created = CourierBackend.current!!.requests.single { it.getInt("customer_user_id") == customer }
        // Pickup point 1, the typed address, and a recipient name this test never types, so the
        // name comes from the app, not from input here.
        assertEquals(listOf(1, "ул Пушкинская, 5, кв 3", "Тестов Иван"),
            listOf(created.getInt("pickup_point_id"), created.getString("delivery_address"), created.getString("recipient_name")))
        assertTrue(shown, "Заявка №${created.getInt("id")}" in shown)
    }

    @Test
    fun customerOpensOwnRequestWithTimeline() {
        val customer = host.signIn("79001240002").id!!.toInt()
        fundedCustomer("79001240002")
        val request = CourierMobileApi.createRequest(customer, 1, "ул Светланская, 20", null, null, "Пётр", "+79990000077", null, 1)
        host.start(Intent(host.app, CourierMyRequestsActivity::class.java).putExtra("courier_user_id", customer))
        val detail = host.tap("Заявка №${request.id}")
        // The timeline shows the backend's "new" event of the request.
        assertTrue(detail, "ул Светланская, 20" in detail && "Новая • система" in detail)
    }

    @Test
    fun courierSeesPlannedRequests() {
        val customer = host.signIn("79001240003").id!!.toInt()
        fundedCustomer("79001240003")
        // A start time one day ahead, with nanoseconds dropped and in ISO offset form, makes the
        // first request planned; the second is created with no time.
        val later = OffsetDateTime.now().plusDays(1).withNano(0).toString()
        val planned = CourierMobileApi.createRequest(customer, 1, "ул Алеутская, 3", later, null, "Анна", "+79990000078", null, 1)
        CourierMobileApi.createRequest(customer, 1, "ул Светланская, 21", null, null, "Анна", "+79990000078", null, 1)
        // A second phone signs in and its id is used as the courier viewing offers.
        val courier = host.signIn("79001240004").id!!.toInt()
        val offers = host.start(Intent(host.app, CourierOffersActivity::class.java).putExtra("courier_user_id", courier))
        // The request with no time must be absent, so this list shows only the planned one.
        assertTrue(offers, "Плановая заявка №${planned.id}" in offers && "ул Светланская, 21" !in offers)
    }
}
