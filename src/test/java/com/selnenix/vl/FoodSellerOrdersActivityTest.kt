/*
 * Places two pickup orders and moves one of them to ready. It then checks the seller's order list:
 * the tab counters and contents, search by public code including the empty result, and accepting
 * an order from the queue. The status change is read back from the customer backend.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.FoodCustomerBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class FoodSellerOrdersActivityTest {
    private val host = AppHost()

    /** A customer's pickup order at the bakery (organization 1); its public code. */
    private fun placeOrder(phone: String, productId: Int): String {
        val customer = host.signIn(phone).id!!.toInt()
        return FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(productId, 1)), null, "pickup", "online", null, null, null).publicCode
    }

    @Test
    fun sellerSeesOrdersByTabSearchesAndAcceptsOne() {
        val first = placeOrder("79001230011", 11)
        val second = placeOrder("79001230012", 13)
        // The second order is set to ready directly in the backend so it belongs to the ready tab
        // instead of the queue.
        FoodCustomerBackend.current.orders.single { it.getString("public_code") == second }.put("status", "ready")
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()

        val queue = host.start(Intent(host.app, FoodSellerOrdersActivity::class.java)
            .putExtra("food_user_id", seller).putExtra("food_organization_id", 1))
        // The queue tab needs action on one order, the first one, and does not list the ready one.
        assertTrue(queue, "Требуют действия • 1" in queue && first in queue && second !in queue)
        val ready = host.tap("Готовы 1")
        assertTrue(ready, second in ready && first !in ready)

        host.tap("Очередь 1")
        // Searching by the first order's public code.
        val found = host.type("Имя, телефон или номер заказа", first)
        // Only the text before the first ✎ is checked for the code.
        assertTrue(found, first in found.substringBefore("✎"))
        // The search field is now found by the text it holds, which is the code typed before.
        val none = host.type(first, "нет такого")
        assertTrue(none, "Ничего не найдено" in none && first !in none)
        // Clearing the search brings the queue back so its Принять button can be tapped.
        host.type("нет такого", "")
        host.tap("Принять")
        assertEquals("accepted", FoodCustomerBackend.current.orders.single { it.getString("public_code") == first }.getString("status"))
        // The accepted order shows its new status and the next step.
        assertTrue(host.screen(), "Принят" in host.screen() && "Сборку" in host.screen())
    }
}
