/*
 * Checks the customer's food order list and detail screens. An order placed through FoodMobileApi
 * is moved to preparing directly in the backend stub, then listed and opened. Without a user id,
 * the list asks the user to sign in.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.FoodCustomerBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodCustomerOrdersActivityTest {
    private val host = AppHost()

    @Test
    fun seesTheirOrdersAndOpensOneWithItsStatus() {
        val userId = host.signIn("79001230002").id!!.toInt()
        val placed = FoodMobileApi.createOrder(userId, 1, listOf(FoodOrderLineInput(11, 2)), "Без сахара", "pickup", "online", null, null, null)
        // The seller starts cooking it.
        FoodCustomerBackend.current.orders.single { it.getInt("id") == placed.id }.put("status", "preparing")

        val list = host.start(Intent(host.app, FoodCustomerOrdersActivity::class.java).putExtra(FoodCustomerOrdersActivity.EXTRA_USER_ID, userId))
        assertTrue(list, listOf("Заказов: 1", "Заказ №${placed.id}", "Готовится", "Заведение: Пекарня «Колосок»", "2 шт. · 300 ₽").all { it in list })
        val order = host.tap("Заказ №${placed.id}")
        assertTrue(host.activity is FoodCustomerOrderActivity)
        // The preparing status is expected as 'Готовится', and the line shows 2 × 150 ₽ for the
        // two items.
        assertTrue(order, listOf("Готовится", "Способ получения: Самовывоз", "К времени: как можно скорее", "Комментарий: Без сахара", "Круассан", "2 × 150 ₽").all { it in order })
    }

    @Test
    fun signedOutUserIsAskedToSignIn() {
        // No user id extra is passed, which is the signed-out case.
        val screen = host.start(Intent(host.app, FoodCustomerOrdersActivity::class.java))
        assertTrue(screen, "Войдите в аккаунт, чтобы оформлять заказы" in screen)
    }
}
