/*
 * Tests the food cart from a signed-in customer's view. openMenu signs in and opens a storefront's
 * catalog, the plus button fills the cart, and the cart screen places the order. For the open
 * storefront, the order reaches FoodCustomerBackend and the saved cart for that user and
 * storefront is cleared. For the closed one, the backend refuses, no order exists, and the saved
 * quantities stay.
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

@RunWith(RobolectricTestRunner::class)
class FoodCustomerCartActivityTest {
    private val host = AppHost()

    private fun openMenu(storefrontId: Int): Int {
        // Both tests sign in the same phone.
        val userId = host.signIn("79001230001").id!!.toInt()
        host.start(Intent(host.app, FoodCustomerCatalogActivity::class.java)
            .putExtra(FoodCustomerCatalogActivity.EXTRA_USER_ID, userId)
            .putExtra(FoodCustomerCatalogActivity.EXTRA_STOREFRONT_ID, storefrontId))
        return userId
    }

    @Test
    fun addsToTheCartAndPlacesAPickupOrder() {
        val userId = openMenu(1)
        host.tap("#foodCustomerProductPlus")
        val menu = host.tap("#foodCustomerProductPlus")
        // Two taps make quantity 2; at 150 ₽ each that is 300 ₽.
        assertTrue(menu, "2 шт. · 300 ₽" in menu)

        val cart = host.tap("Корзина")
        assertTrue(host.activity is FoodCustomerCartActivity)
        assertTrue(cart, listOf("Круассан", "300 ₽", "Самовывоз").all { it in cart })
        val placed = host.tap("Оформить заказ")
        assertTrue(host.activity is FoodCustomerPaymentWaitingActivity)
        assertTrue(placed, listOf("F-0001", "Заказ F-0001 на 300 ₽", "Пекарня «Колосок»").all { it in placed })

        // single asserts that exactly one order reached the backend.
        val order = FoodCustomerBackend.current.orders.single()
        assertEquals(userId, order.getInt("customer_user_id"))
        assertEquals(2, order.getJSONArray("items").getJSONObject(0).getInt("quantity"))
        // An empty map after placing means the saved cart was cleared.
        assertTrue(FoodCartStore.loadQuantities(host.app, userId, 1).isEmpty())
    }

    @Test
    fun aClosedStorefrontRefusesTheOrderAndTheCartStays() {
        val userId = openMenu(2)
        host.tap("#foodCustomerProductPlus")
        host.tap("Корзина")
        val refused = host.tap("Оформить заказ")
        assertTrue(refused, "Storefront is closed" in refused)
        assertTrue(FoodCustomerBackend.current.orders.isEmpty())
        // The saved map is product id to quantity: the one tap on product 21 remains.
        assertEquals(mapOf(21 to 1), FoodCartStore.loadQuantities(host.app, userId, 2))
    }
}
