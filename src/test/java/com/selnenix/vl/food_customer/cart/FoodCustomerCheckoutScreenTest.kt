package com.selnenix.vl.food_customer.cart

import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.FoodCartStore
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodProductConfigurator
import com.selnenix.vl.FoodProductSelection
import com.selnenix.vl.food_customer.cart.components.FoodCustomerCheckoutScreen
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.FoodCustomerBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The checkout route's error path: a storefront that closed before the order was sent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class FoodCustomerCheckoutScreenTest {
    private val host = AppHost()

    @Test
    fun aClosedStorefrontRefusesTheOrderAndTheCartStays() {
        val userId = host.signIn("79001230003").id!!.toInt()
        // The first product of storefront 2; it goes in the cart with an empty selection.
        val product = FoodMobileApi.fetchProducts(2).first()
        FoodCartStore.addLine(host.app, userId, 2, FoodProductConfigurator.toCartLine(product, FoodProductSelection()))
        // Set by onBack, so the test can see that the dialog's button leaves the screen.
        var left = false
        host.compose { activity ->
            val vm = ViewModelProvider(activity, FoodCustomerCartViewModel.Factory(host.app, userId, 2, "Суши «Волна»"))[FoodCustomerCartViewModel::class.java]
            FoodCustomerCheckoutScreen(vm = vm, onBack = { left = true }, onOrderPlaced = {}, onOpenProfile = {}, onLoginRequired = {})
        }
        host.settle({ "Оформить заказ" in it })
        host.tap("Оформить заказ")
        val dialog = host.settle({ "Витрина закрыта" in it })
        assertTrue(dialog, "Сейчас эта витрина не принимает заказы." in dialog)
        host.tapTop("Вернуться в каталог")
        assertTrue(left)
        // A refused order leaves the cart as it was.
        assertEquals(listOf(product.id), FoodCartStore.loadLines(host.app, userId, 2).map { it.productId })
        assertEquals(0, FoodCustomerBackend.current.orders.count { it.getInt("customer_user_id") == userId })
    }
}
