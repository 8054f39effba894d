/*
 * Tests the seller's incoming-order screen. A customer places an order through FoodMobileApi, the
 * bakery owner signs in, and the screen is opened with the seller, organization and order ids.
 * Accepting with a chosen preparation time must store the order as accepted, with a ready_at about
 * that far ahead, and open the seller's order detail. Rejecting with a reason must store the
 * seller cancellation and reason and close the screen.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.FoodCustomerBackend
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class FoodIncomingOrderActivityTest {
    private val host = AppHost()

    @Test
    fun customersOrderRingsInAndSellerAcceptsWithReadyTime() {
        val customer = host.signIn("79001230021").id!!.toInt()
        val order = FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(11, 2)), "Без сахара", "pickup", "online", null, null, null)
        // The seller signs in after the order is created, so the screen acts as the seller.
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()

        val screen = host.start(Intent(host.app, FoodIncomingOrderActivity::class.java).putExtra("food_user_id", seller)
            .putExtra("food_organization_id", 1).putExtra(FoodIncomingOrderActivity.EXTRA_ORDER_ID, order.id))
        assertTrue(screen, listOf("Новый заказ ${order.publicCode}", "Круассан × 2", "Итого 300 ₽", "Комментарий: Без сахара").all { it in screen })
        host.tap("45 мин")
        host.tap("Принять")

        // The order reaches the detail screen, and the customer's order is accepted with the chosen time.
        assertTrue(host.activity is FoodSellerOrderDetailActivity)
        val stored = FoodCustomerBackend.current.orders.single { it.getInt("id") == order.id }
        assertEquals("accepted", stored.getString("status"))
        // Whole minutes from now until the stored ready_at. Time has passed since the order was
        // accepted, so a 45-minute choice can read, for example, 44 min 30 s, which toMinutes
        // truncates to 44; the range allows slack down to 40.
        val readyIn = Duration.between(Instant.now(), OffsetDateTime.parse(stored.getString("ready_at")).toInstant()).toMinutes()
        assertTrue("$readyIn", readyIn in 40..45)
    }

    @Test
    fun sellerRejectsWithAReasonAndTheScreenCloses() {
        val customer = host.signIn("79001230023").id!!.toInt()
        val order = FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(12, 1)), null, "pickup", "online", null, null, null)
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        host.start(Intent(host.app, FoodIncomingOrderActivity::class.java).putExtra("food_user_id", seller)
            .putExtra("food_organization_id", 1).putExtra(FoodIncomingOrderActivity.EXTRA_ORDER_ID, order.id))
        host.tap("Отклонить")
        // The reason is picked from the options shown after the reject tap.
        host.tap("Нет в наличии")
        val stored = FoodCustomerBackend.current.orders.single { it.getInt("id") == order.id }
        assertEquals("canceled_by_seller", stored.getString("status"))
        assertEquals("Нет в наличии", stored.getString("cancel_reason"))
        // No activity left means the screen finished after rejecting.
        assertTrue(host.activity == null)
    }
}
