/*
 * Drives the customer food graph in a NavHost that AppHost hosts, and checks both what the screen
 * shows and the side effects: the cart FoodCartStore keeps per user and storefront, the requests
 * StubBackend recorded, and the orders FoodCustomerBackend holds. Each test signs in, hosts
 * foodCustomerGraph at a chosen start route through AppHost.compose, then alternates taps and
 * typing with settle calls. Those settle calls wait either for a text or for a backend state.
 * Several tests fill the cart or create orders through the APIs before composing, so the screen
 * first loads state that already exists.
 */
package com.selnenix.vl.food_customer

import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.BAKERY_OWNER_PHONE
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.FoodCartStore
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodOrderLineInput
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.FoodCustomerBackend
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The customer food graph (AppRoute.FoodCustomer) as MainActivity's nav host shows it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class FoodCustomerGraphTest {
    private val host = AppHost()

    /**
     * Runs after the host property's initializer, because Kotlin runs property initializers and
     * init blocks in the order they are declared.
     */
    init {
        // The order's status stepper pulses on every frame; frames then run only as the test's clock moves.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Signs in, hosts the graph at [start] and settles until [until] is on screen, then returns
     * the user id for the cart checks; the !! throws if sign-in gave no id.
     */
    private fun open(start: FoodCustomerRoute, until: String): Int {
        val userId = host.signIn("79001230002").id!!.toInt()
        host.compose { activity ->
            val nav = rememberNavController()
            // onBack finishes the activity; AppHost's follow then closes any finishing activity,
            // much as the system would.
            NavHost(nav, startDestination = start) { foodCustomerGraph(nav = nav, userId = userId, onBack = activity::finish) }
        }
        host.settle({ until in it })
        return userId
    }

    @Test
    fun browsesAStorefrontsMenuAndAddsAProductToTheCart() {
        val userId = open(FoodCustomerRoute.Storefronts, "Пекарня «Колосок»")
        host.tap("Пекарня «Колосок»")
        host.settle({ "Круассан" in it })
        host.tap("Круассан")
        host.settle({ "Сливочное масло, хрустящий" in it })
        // The product sheet's button lies over a text that may also be on the menu below; tapTop
        // takes the last match in window order, which is the sheet's.
        host.tapTop("В корзину")
        // The cart bar only appears with a total once the line is stored: one croissant at 150 ₽.
        val menu = host.settle({ "Корзина" in it && "150 ₽" in it })
        assertTrue(menu, "Меню" in menu)
        // Product 11 is the croissant tapped above, so the stored cart holds exactly one line of
        // it with quantity 1.
        assertEquals(listOf(11 to 1), FoodCartStore.loadLines(host.app, userId, 1).map { it.productId to it.quantity })
    }

    @Test
    fun placesAPickupOrderPaidOnPickup() {
        val userId = host.signIn("79001230002").id!!.toInt()
        // Fills the cart directly with two of product 13, with an empty selection, so the test
        // begins at the cart and does not go through the menu.
        FoodCartStore.addLine(host.app, userId, 1, com.selnenix.vl.FoodProductConfigurator.toCartLine(FoodMobileApi.fetchProducts(1).first { it.id == 13 }, com.selnenix.vl.FoodProductSelection(), 2))
        host.compose { activity ->
            val nav = rememberNavController()
            NavHost(nav, startDestination = FoodCustomerRoute.Cart(1, "Пекарня «Колосок»")) { foodCustomerGraph(nav = nav, userId = userId, onBack = activity::finish) }
        }
        host.settle({ "Капучино" in it })
        host.tap("Перейти к оформлению")
        host.settle({ "При получении" in it })
        host.tap("Оформить заказ")
        val order = host.settle({ "Заказ F-" in it })
        // Two cappuccinos at 200 ₽ each give 400 ₽.
        assertTrue(order, "400 ₽" in order)
        val sent = StubBackend.received.last { it.method == "POST" && it.path.endsWith("/api/mobile/food/orders") }.json()
        assertEquals("pickup", sent.getString("fulfillment_method"))
        assertEquals("pay_on_pickup", sent.getString("payment_method"))
        assertEquals("pending", FoodCustomerBackend.current.orders.last().getString("payment_status"))
        // A placed order empties the cart for this user and storefront.
        assertTrue(FoodCartStore.loadLines(host.app, userId, 1).isEmpty())
    }

    @Test
    fun theCardsPlusPutsTheProductInTheCart() {
        val userId = open(FoodCustomerRoute.Catalog(1, "Пекарня «Колосок»"), "Круассан")
        // Compose content descriptions show up in items as "[text]", so this finds the first
        // card's plus button; each tap also settles.
        host.tap("[Увеличить]")
        val menu = host.tap("[Увеличить]")
        // Two taps give quantity 2, so the line shows 2 × 150 ₽ = 300 ₽.
        assertTrue(menu, "Круассан · 150 ₽ · 2" in menu && "300 ₽" in menu)
        assertEquals(listOf(11 to 2), FoodCartStore.loadLines(host.app, userId, 1).map { it.productId to it.quantity })
    }

    @Test
    fun placesADeliveryOrderToAnAddressPickedOnTheMap() {
        val userId = host.signIn("79001230004").id!!.toInt()
        // Puts one of product 11 in the cart directly, for a different user than the pickup tests.
        FoodCartStore.setQuantity(host.app, userId, 1, 11, 1)
        host.compose { activity ->
            val nav = rememberNavController()
            NavHost(nav, startDestination = FoodCustomerRoute.Cart(1, "Пекарня «Колосок»")) { foodCustomerGraph(nav = nav, userId = userId, onBack = activity::finish) }
        }
        host.settle({ "Перейти к оформлению" in it })
        host.tap("Перейти к оформлению")
        host.tap("Получение")
        host.tap("Доставка")
        host.tap("Адрес не указан")
        host.type("Улица, дом", "Алеутская 11")
        // The "  [tap]" suffix comes from the item's toString and marks the suggestion as
        // clickable, so this waits for the address lookup to return a tappable result.
        host.settle({ "г Владивосток, ул Алеутская, д 11  [tap]" in it })
        host.tap("г Владивосток, ул Алеутская, д 11")
        host.tap("Уточнить адрес")
        host.tap("Использовать адрес")
        host.type("Квартира", "5")
        host.type("Подъезд", "1")
        host.type("Этаж", "2")
        val checkout = host.tap("Сохранить")
        // The checkout row names the street from the picked suggestion; the total (350 ₽) is more
        // than the 150 ₽ item alone.
        assertTrue(checkout, "Получение · Доставка · ул Алеутская, д 11" in checkout && "350 ₽" in checkout)
        host.tap("Оформить заказ")
        host.settle({ "Заказ F-" in it })
        val sent = StubBackend.received.last { it.method == "POST" && it.path.endsWith("/api/mobile/food/orders") }.json()
        assertEquals("delivery", sent.getString("fulfillment_method"))
        assertEquals("delivery", FoodCustomerBackend.current.orders.last().getString("fulfillment_method"))
        // Checks for the address anywhere in the stored order's JSON, because the field that holds
        // it is not pinned here.
        assertTrue(FoodCustomerBackend.current.orders.last().toString(), "Алеутская, д 11" in FoodCustomerBackend.current.orders.last().toString())
    }

    @Test
    fun aPromoCodeIsRefusedThenAppliedAndTheOrderIsDiscounted() {
        val userId = host.signIn("79001230004").id!!.toInt()
        FoodCartStore.addLine(host.app, userId, 1, com.selnenix.vl.FoodProductConfigurator.toCartLine(FoodMobileApi.fetchProducts(1).first { it.id == 13 }, com.selnenix.vl.FoodProductSelection(), 2))
        host.compose { activity ->
            val nav = rememberNavController()
            NavHost(nav, startDestination = FoodCustomerRoute.Cart(1, "Пекарня «Колосок»")) { foodCustomerGraph(nav = nav, userId = userId, onBack = activity::finish) }
        }
        host.settle({ "Капучино" in it })
        host.tap("Есть промокод?")
        // The field is found by its label through type's substring match.
        host.type("Промокод", "LETO")
        host.tap("Применить")
        val refused = host.settle({ "Промокод «LETO» не найден или больше не действует" in it })
        // Checks that the refusal shows the app's own message and no raw HTTP error text.
        assertTrue(refused, "Промокод «LETO» не найден или больше не действует" in refused && "HTTP" !in refused)
        // The field now lists its typed text "LETO" among its texts, so it is targeted by that
        // text.
        host.type("LETO", "kolosok10")
        host.tap("Применить")
        // The entered code is lowercase, but the applied coupon shows in uppercase.
        val applied = host.settle({ "KOLOSOK10 · скидка 40 ₽" in it })
        assertTrue(applied, "KOLOSOK10 · скидка 40 ₽" in applied)
        host.tap("Перейти к оформлению")
        host.settle({ "При получении" in it })
        host.tap("Оформить заказ")
        host.settle({ "Заказ F-" in it })
        val order = FoodCustomerBackend.current.orders.last()
        assertEquals("KOLOSOK10", order.getJSONObject("coupon").getString("code"))
        // Subtotal 400, a discount of 40 (10 % of 400) and a total of 400 − 40 = 360.
        assertEquals(listOf(400, 40, 360), listOf("food_subtotal_amount", "food_discount_amount", "customer_total_amount").map { order.getJSONObject("money").getInt(it) })
    }

    @Test
    fun opensAnOrderFromTheListAndCancelsIt() {
        val userId = host.signIn("79001230002").id!!.toInt()
        // Creates a pickup order paid on pickup through the API, so the list already has it when
        // the Orders route loads.
        val placed = FoodMobileApi.createOrder(userId, 1, listOf(FoodOrderLineInput(11, 1)), null, "pickup", "pay_on_pickup", null, null, null)
        host.compose { activity ->
            val nav = rememberNavController()
            NavHost(nav, startDestination = FoodCustomerRoute.Orders) { foodCustomerGraph(nav = nav, userId = userId, onBack = activity::finish) }
        }
        host.settle({ "Заказ ${placed.publicCode}" in it })
        host.tap("Заказ ${placed.publicCode}")
        host.settle({ "Отменить заказ" in it })
        host.tap("Отменить заказ")
        // The confirmation dialog's button; tapTop matches the exact text and takes the topmost
        // match, so the screen's "Отменить заказ" is not tapped.
        host.tapTop("Отменить")
        host.settle({ FoodCustomerBackend.current.orders.first { o -> o.getInt("id") == placed.id }.getString("status") == "canceled_by_customer" })
        val screen = host.settle({ "Отменить заказ" !in it })
        // The cancel button is gone, but the order screen stays open with its chat.
        assertTrue(screen, "Чат" in screen)
    }

    @Test
    fun callsTheCourierTheSellerCalledForADeliveryOrder() {
        val customer = host.signIn("79001230006").id!!.toInt()
        // A delivery order paid online, with coordinates for the address.
        val placed = FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(13, 1)), null, "delivery", "online", 1, "ул Светланская, 12", null,
            deliveryLat = 43.11587, deliveryLng = 131.88672)
        val courier = host.approvedCourier("79995550610")
        CourierMobileApi.setOnline(courier, true)
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        FoodSellerApi.acceptOrder(placed.id, 1, seller)
        // The seller accepts and starts a foot delivery; the courier takes the courier request
        // that this call returns.
        CourierMobileApi.acceptOffer(courier, FoodSellerApi.startOrderDelivery(placed.id, 1, seller, "foot", "").courierRequestId!!)
        // Signs back in as the customer, because the seller's sign-in came after the customer's.
        host.signIn("79001230006")
        host.compose { activity ->
            val nav = rememberNavController()
            NavHost(nav, startDestination = FoodCustomerRoute.Order(placed.id)) { foodCustomerGraph(nav = nav, userId = customer, onBack = activity::finish) }
        }
        // The order follows its courier request: the courier took it.
        assertTrue(host.screen(), "Курьер назначен" in host.settle({ "Позвонить курьеру через КУПОЛ" in it }))
        host.tap("Позвонить курьеру через КУПОЛ")
        host.settle({ StubBackend.received.any { r -> r.method == "POST" && r.path.endsWith("/order-calls") } })
        // single fails if the tap sent no such request or sent more than one.
        val sent = StubBackend.received.single { it.method == "POST" && it.path.endsWith("/order-calls") }.json()
        assertEquals("food_order" to "${placed.id}", sent.getString("ref_type") to sent.getString("ref_id"))
    }

    @Test
    fun choosesAComboAndAddsItAtTheQuotedPrice() {
        // Opens the catalog and waits until the combo "Завтрак" is shown.
        val userId = open(FoodCustomerRoute.Catalog(1, "Пекарня «Колосок»"), "Завтрак")
        host.tap("Завтрак")
        host.settle({ "Добавить в корзину" in it })
        host.tap("Булочка с корицей")
        // Waits for at least two quote requests, so the price is quoted again after the pick
        // before it is added.
        host.settle({ StubBackend.received.count { r -> r.path.endsWith("/bundles/quote") } >= 2 })
        host.tap("Добавить в корзину")
        host.settle({ FoodCartStore.loadBundleLines(host.app, userId, 1).isNotEmpty() })
        // Булочка 120 + капучино 200, скидка комбо 10 %.
        assertEquals(listOf(288), FoodCartStore.loadBundleLines(host.app, userId, 1).map { it.unitPrice })
    }

    @Test
    fun retryAfterAFailedFirstLoadShowsTheStorefronts() {
        val userId = host.signIn("79001230002").id!!.toInt()
        host.network(up = false)
        host.compose { activity ->
            val nav = rememberNavController()
            NavHost(nav, startDestination = FoodCustomerRoute.Storefronts) { foodCustomerGraph(nav = nav, userId = userId, onBack = activity::finish) }
        }
        host.settle({ "Повторить" in it })
        // The network comes back before the tap, so the retry load goes through.
        host.network(up = true)
        host.tap("Повторить")
        val list = host.settle({ "Пекарня «Колосок»" in it })
        assertTrue(list, "Пекарня «Колосок»" in list)
    }
}
