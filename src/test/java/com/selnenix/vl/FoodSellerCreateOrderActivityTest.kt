/*
 * Drives the seller's order-creation screen through the app host. One test fills in phone, name
 * and a line item, then checks the order stored by the stubbed customer backend and the screen
 * opened afterwards. The other shows that an order without items is refused with a toast and never
 * reaches the backend.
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class FoodSellerCreateOrderActivityTest {
    private val host = AppHost()

    @Test
    fun sellerCreatesAPickupOrderForACustomerByPhone() {
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val form = host.start(Intent(host.app, FoodSellerCreateOrderActivity::class.java)
            .putExtra("food_user_id", seller).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        // The bakery's products are loaded into the form before anything is typed.
        assertTrue(form, listOf("Булочка с корицей", "Капучино", "Круассан").all { it in form })
        host.type("Телефон", "+7 900 123-40-41")
        host.type("Имя", "Пётр")
        host.tap("Капучино")
        host.type("Кол-во", "2")
        host.tap("Добавить в заказ")
        host.tap("Создать заказ")

        val order = FoodCustomerBackend.current.orders.last()
        assertEquals("Пётр", order.getString("customer_name"))
        // The single stored line is product 13, the one tapped, with the quantity 2 typed into the
        // form.
        assertEquals(listOf(13 to 2), order.getJSONArray("items").let { (0 until it.length()).map { i -> it.getJSONObject(i).let { l -> l.getInt("product_id") to l.getInt("quantity") } } })
        // After the order is created, the host ends up on the seller's detail screen for it.
        assertTrue(host.activity is FoodSellerOrderDetailActivity)
        assertTrue(host.screen(), "Пётр" in host.screen())
    }

    @Test
    fun orderWithoutItemsIsNotSent() {
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        host.start(Intent(host.app, FoodSellerCreateOrderActivity::class.java).putExtra("food_user_id", seller).putExtra("food_organization_id", 1))
        val before = FoodCustomerBackend.current.orders.size
        host.type("Телефон", "+7 900 123-40-43")
        host.type("Имя", "Анна")
        host.tap("Создать заказ")
        // The unchanged order count shows nothing was created.
        assertEquals(before, FoodCustomerBackend.current.orders.size)
        assertEquals("Добавьте хотя бы один товар", ShadowToast.getTextOfLatestToast())
        assertTrue(host.activity is FoodSellerCreateOrderActivity)
    }
}
