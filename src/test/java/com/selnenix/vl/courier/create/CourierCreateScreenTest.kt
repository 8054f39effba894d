/*
 * Tests the customer's courier call form for a pickup point and for a partner restaurant. customer
 * signs in and saves a profile address. open composes CourierCreateScreen with its model from a
 * ViewModelProvider factory and waits for a text, and the order-created callback stores the new id
 * in created. Tests then check the last POST to the courier requests path, the backend's stored
 * request and the wallet balance. Refusals are checked by the absence of a POST or of a stored
 * request.
 */
package com.selnenix.vl.courier.create

import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.courier.tapToggle
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.CourierBackend
import com.selnenix.vl.stubs.backend.StubBackend
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The customer's courier call from a pickup point (CourierCallRoute.CreateRequest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierCreateScreenTest {
    private val host = AppHost()
    /**
     * Stays null until the screen reports a created request; tests wait on it becoming non-null.
     */
    private var created: Int? = null

    /** Signs [phone] in with a delivery address saved in the profile; the user id. */
    private fun customer(phone: String): Int {
        val id = host.signIn(phone).id!!.toInt()
        // The house address together with the flat, entrance and floor values ("12", "1", "3") is
        // what ADDRESS expects in the request.
        AuthRepositoryImpl(host.app).updateDeliveryAddress("г Владивосток, ул Алеутская, д 11", 43.11633, 131.88307, "12", "1", "3", "", "", null)
        return id
    }

    private fun open(userId: Int, pointId: Int, until: String): String {
        host.compose { activity ->
            val vm = ViewModelProvider(activity, CourierCreateViewModel.Factory(host.app, userId, pointId))[CourierCreateViewModel::class.java]
            CourierCabinetTheme { CourierCreateScreen(vm, onBack = activity::finish, onOrderCreated = { created = it }) }
        }
        // Returns the screen once the given text appears, for example the default zone's price of
        // 150.
        return host.settle({ until in it })
    }

    /**
     * Takes the body of the last POST to the requests path; last throws if there was none.
     */
    private fun lastRequest() = StubBackend.received.last { it.method == "POST" && it.path == "/api/mobile/courier/requests" }.json()

    @Test
    fun customerCallsACourierFromAPoint() {
        val id = customer("79995550301")
        // Funds the account just signed in, with the default 1000, while the device stays signed
        // in as it was.
        fundedCustomer("79995550301")
        val form = open(id, 1, "Доставка: 150 💎")
        assertTrue(form, "Пекарня «Колосок»" in form && "г Владивосток, ул Алеутская, д 11" in form)
        host.tap("Выбрать зону")
        // Choosing the second zone changes the price from 150 to 200, which the call button then
        // shows.
        host.tap("Эгершельд · 200 💎")
        host.settle({ "Вызвать курьера · 200 💎" in it })
        host.tap("Вызвать курьера · 200 💎")
        host.settle({ created != null })

        val sent = lastRequest()
        assertEquals(1 to 2, sent.getInt("pickup_point_id") to sent.getInt("delivery_zone_id"))
        assertEquals(ADDRESS, sent.getString("delivery_address"))
        val stored = CourierBackend.current!!.requests.last()
        assertEquals(stored.getInt("id"), created)
        assertEquals(200 to id, stored.getInt("charged_tokens") to stored.getInt("customer_user_id"))
        // The wallet is 1000 minus the 200 charged, which leaves 800.
        assertEquals(800, AuthBackend.current!!.tokens(id))
    }

    @Test
    fun formRefusesARequestWithoutRecipient() {
        open(customer("79995550302"), 1, "Доставка: 150 💎")
        // Clears the recipient name, which the form otherwise fills in.
        host.type("Имя получателя", "")
        host.tap("Вызвать курьера · 150 💎")
        val screen = host.settle({ "Укажите имя получателя" in it })
        assertTrue(screen, "Укажите имя получателя" in screen)
        // The refusal happens in the form itself: no request reaches the server.
        assertFalse(StubBackend.received.any { it.method == "POST" && it.path == "/api/mobile/courier/requests" })
    }

    @Test
    fun aShortBalanceRefusesTheRequest() {
        // This customer is never funded, so even the 150 delivery is more than the balance.
        open(customer("79995550304"), 1, "Доставка: 150 💎")
        host.tap("Выбрать зону")
        host.tap("Центр · 150 💎")
        host.tap("Вызвать курьера · 150 💎")
        val screen = host.settle({ "Недостаточно кристаллов для доставки" in it })
        assertTrue(screen, "Недостаточно кристаллов для доставки" in screen && created == null)
        // The backend stores no request at all, so nothing was charged.
        assertTrue(CourierBackend.current!!.requests.isEmpty())
    }

    @Test
    fun customerOrdersFromAPartnerRestaurant() {
        val id = customer("79995550303")
        fundedCustomer("79995550303", 500)
        // The restaurant's city day is set where it is midday now, so today still has pickup hours.
        val zone = ZoneOffset.ofHours(12 - Instant.now().atZone(ZoneOffset.UTC).hour)
        // Point 2 is the partner restaurant opened below; its timezone is replaced in the
        // backend's point record.
        CourierBackend.current!!.points.first { it.getInt("id") == 2 }.put("timezone", zone.id)

        val delivery = open(id, 2, "120 💎")
        assertTrue(delivery, "Проверьте доставку" in delivery && "г Владивосток, ул Алеутская, д 11" in delivery)
        host.tapToggle(1) // the consent to the delivery terms (the door option comes first)
        host.tap("Продолжить")
        host.tap("Заказать на сайте «Маяка»")
        // The partner's site is opened as an outside intent, and only the last recorded intent is
        // checked.
        assertEquals("https://mayak-restaurant.ru/order", host.outside.last().dataString)
        host.tap("Я оформил заказ")
        val courier = host.settle({ "Вызвать курьера · 120 💎" in it })
        assertTrue(courier, "Время забора курьером" in courier)
        host.tapToggle(0) // the customer confirms the pickup time and the price
        host.tap("Вызвать курьера · 120 💎")
        host.settle({ created != null })

        val sent = lastRequest()
        assertEquals(120 to ADDRESS, sent.getInt("client_price_tokens") to sent.getString("delivery_address"))
        // Partner orders carry a client request id with this prefix.
        assertTrue(sent.getString("client_request_id").startsWith("external:"))
        assertEquals(CourierBackend.current!!.requests.last().getInt("id"), created)
    }

    @Test
    fun theCustomersCommentGoesWithTheRequest() {
        val id = customer("79995550305")
        fundedCustomer("79995550305")
        open(id, 1, "Доставка: 150 💎")
        host.tap("Выбрать зону")
        host.tap("Центр · 150 💎")
        host.tap("+ Добавить комментарий")
        host.type("Комментарий (необязательно)", "Домофон 12")
        host.tap("Вызвать курьера · 150 💎")
        host.settle({ created != null })
        val sent = lastRequest()
        assertEquals("Домофон 12", sent.optString("customer_comment"))
        // A request from point 1 carries no ready_until field.
        assertFalse(sent.has("ready_until"))
    }

    private companion object {
        /** The profile's delivery address as the request carries it, with the flat's details. */
        const val ADDRESS = "г Владивосток, ул Алеутская, д 11, кв. 12, подъезд 1, этаж 3"
    }
}
