/*
 * Places two customer pickup orders at the bakery, then drives the seller's notification inbox. It
 * marks one notification read, marks all read, and opens an order from its notification, checking
 * the request sent for each action. A second test checks the fixed text shown for an organization
 * the backend does not know.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class FoodSellerNotificationsActivityTest {
    private val host = AppHost()

    /** A customer's pickup order at the bakery (organization 1); its public code. */
    private fun placeOrder(phone: String, productId: Int): String {
        // Signing in as the customer makes the order come from that user.
        val customer = host.signIn(phone).id!!.toInt()
        // One unit of the product, for pickup with online payment; the remaining arguments are
        // left null.
        return FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(productId, 1)), null, "pickup", "online", null, null, null).publicCode
    }

    @Test
    fun sellerReadsMarksAndOpensNewOrderNotifications() {
        val first = placeOrder("79001230021", 11)
        val second = placeOrder("79001230022", 13)
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val inbox = host.start(Intent(host.app, FoodSellerNotificationsActivity::class.java)
            .putExtra("food_user_id", seller).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Пекарня «Колосок»"))
        // Each unread notification carries a ● mark, so splitting the text on it gives 3 parts for
        // the 2 new orders.
        assertTrue(inbox, "Новый заказ $first" in inbox && "Новый заказ $second" in inbox && inbox.split("●").size == 3)

        val one = host.tap("Отметить прочитанным")
        // Marking a single notification read is sent as a PATCH, unlike the POST used for marking
        // all.
        assertEquals("PATCH", StubBackend.received.last { "/notifications/" in it.path && it.method != "GET" }.method)
        // One mark remains, and the read notification now offers to mark it unread.
        assertTrue(one, one.split("●").size == 2 && "Отметить непрочитанным" in one)

        val all = host.tap("Прочитать все")
        assertTrue(StubBackend.received.any { it.method == "POST" && it.path.endsWith("/notifications/mark-all-read") })
        assertTrue(all, "●" !in all)

        host.tap("Новый заказ $first")
        assertEquals(FoodSellerOrderDetailActivity::class.java, host.activity!!.javaClass)
        // The notification opens the order detail screen with a positive order id in its extra.
        assertTrue(host.activity!!.intent.getIntExtra("food_seller_order_id", 0) > 0)
    }

    @Test
    fun unknownOrganizationShowsTheFixedText() {
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val screen = host.start(Intent(host.app, FoodSellerNotificationsActivity::class.java)
            .putExtra("food_user_id", seller).putExtra("food_organization_id", 99))
        assertTrue(screen, "Контекст продавца не найден" in screen && "Повторить" in screen)
    }
}
