/*
 * Covers the seller's order detail screen against orders placed through the customer API. The
 * tests accept, edit and cancel a pickup order, hand a delivery order to couriers and follow it to
 * completion, and show that items of an order being prepared cannot be edited. Orders and courier
 * requests are read as live objects from the stub backends, so each screen action can be checked
 * against the stored data right after it.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.CourierBackend
import com.selnenix.vl.stubs.backend.FoodCustomerBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class FoodSellerOrderDetailActivityTest {
    private val host = AppHost()

    @Test
    fun sellerAcceptsEditsItemsAndCancelsWithReason() {
        val customer = host.signIn("79001230031").id!!.toInt()
        val placed = FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(11, 2)), null, "pickup", "online", null, null, null)
        // This is the backend's own object, so later status and item changes can be read from it
        // without refetching.
        val order = FoodCustomerBackend.current.orders.single { it.getInt("id") == placed.id }
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()

        val screen = host.start(Intent(host.app, FoodSellerOrderDetailActivity::class.java).putExtra("food_user_id", seller)
            .putExtra("food_organization_id", 1).putExtra(FoodSellerOrderDetailActivity.EXTRA_ORDER_ID, placed.id))
        assertTrue(screen, listOf("Заказ ${placed.publicCode}", "Новый", "Круассан").all { it in screen })
        host.tap("Принять")
        // Accepting moves the new order to accepted.
        assertEquals("accepted", order.getString("status"))

        host.tap("Изменить состав")
        // The plus button raises the only line from 2 to 3 units.
        host.tap("+")
        host.tap("Готово")
        host.tap("Сохранить")
        assertEquals(3, order.getJSONArray("items").getJSONObject(0).getInt("quantity"))
        // Three croissants at 150 each give a customer total of 450.
        assertEquals(450, order.getJSONObject("money").getInt("customer_total_amount"))

        host.tap("Отменить")
        // Picking a reason before confirming.
        host.tap("Нет в наличии")
        // The second Отменить, pressed through tapTop, confirms the cancellation with the chosen
        // reason.
        val cancelled = host.tapTop("Отменить")
        assertEquals("canceled_by_seller", order.getString("status"))
        assertEquals("Нет в наличии", order.getString("cancel_reason"))
        assertTrue(cancelled, "Отменён продавцом" in cancelled)
    }

    @Test
    fun sellerHandsADeliveryOrderToTheCouriers() {
        val courier = host.approvedCourier("79995550613")
        CourierMobileApi.setOnline(courier, true)
        val customer = host.signIn("79001230034").id!!.toInt()
        // A delivery order with card payment to the courier, zone 1, a street address and its
        // coordinates.
        val placed = FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(13, 1)), null, "delivery", "card_courier", 1, "ул Светланская, 12", null,
            deliveryLat = 43.11587, deliveryLng = 131.88672)
        // The status is set to ready in the backend so the screen offers the handover.
        val order = FoodCustomerBackend.current.orders.single { it.getInt("id") == placed.id }.put("status", "ready")
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        host.start(Intent(host.app, FoodSellerOrderDetailActivity::class.java).putExtra("food_user_id", seller)
            .putExtra("food_organization_id", 1).putExtra(FoodSellerOrderDetailActivity.EXTRA_ORDER_ID, placed.id))
        // The first tap asks for confirmation and the second one, in the dialog, sends it.
        host.tap("Передать в доставку")
        val handed = host.tapTop("Передать в доставку")
        val request = CourierBackend.current!!.requests.single { it.optInt("food_order_id") == placed.id }
        // The request comes from the food order and carries the order's address and the customer's
        // name as the recipient.
        assertEquals(listOf("food_order", "ул Светланская, 12", "Иван Тестов"), listOf("source_type", "delivery_address", "recipient_name").map { request.getString(it) })
        // The order is linked to the new courier request and its delivery status becomes
        // dispatch_created.
        assertEquals(request.getInt("id") to "dispatch_created", order.getInt("courier_request_id") to order.getString("delivery_status"))
        // Once handed over, the screen no longer offers the handover.
        assertTrue(handed, "Передать в доставку" !in handed)
        // The card to the courier is taken at the door: a terminal payment of the order's total, pending until delivery.
        val payment = request.getJSONObject("customer_payment")
        // The expected amount is the order total in roubles times 100 kopecks.
        assertEquals(listOf("terminal", "pending", order.getJSONObject("money").getInt("customer_total_amount") * 100),
            listOf(payment.getString("expected_method"), payment.getString("status"), payment.getInt("amount_kopecks")))

        // The courier picks it up (the order is on its way) and delivers it (done, the card payment taken).
        CourierMobileApi.acceptOffer(courier, request.getInt("id"))
        listOf("to_pickup", "arrived_pickup", "picked_up").forEach { CourierMobileApi.updateJobStatus(courier, request.getInt("id"), it) }
        // Picking up the parcel moves the food order to delivering.
        assertEquals("delivering", order.getString("status"))
        listOf("on_the_way", "delivered").forEach { CourierMobileApi.updateJobStatus(courier, request.getInt("id"), it) }
        // payment is still the same stored object, so its collected status can be read without
        // looking it up again.
        assertEquals("completed" to "collected", order.getString("status") to payment.getString("status"))
        // The screen is started again so it shows the completed order.
        val done = host.start(Intent(host.app, FoodSellerOrderDetailActivity::class.java).putExtra("food_user_id", seller)
            .putExtra("food_organization_id", 1).putExtra(FoodSellerOrderDetailActivity.EXTRA_ORDER_ID, placed.id))
        assertTrue(done, listOf("Выполнен", "Заказ доставлен").all { it in done })
    }

    @Test
    fun itemsOfAnOrderInTheKitchenCannotBeEdited() {
        val customer = host.signIn("79001230033").id!!.toInt()
        val placed = FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(12, 1)), null, "pickup", "online", null, null, null)
        // The order is put into preparing directly in the backend, skipping the seller's screens.
        FoodCustomerBackend.current.orders.single { it.getInt("id") == placed.id }.put("status", "preparing")
        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        host.start(Intent(host.app, FoodSellerOrderDetailActivity::class.java).putExtra("food_user_id", seller)
            .putExtra("food_organization_id", 1).putExtra(FoodSellerOrderDetailActivity.EXTRA_ORDER_ID, placed.id))
        val screen = host.screen()
        // At this stage the screen shows why the items are locked instead of offering to edit
        // them.
        assertTrue(screen, "Состав можно менять только до передачи заказа" in screen)
    }
}
