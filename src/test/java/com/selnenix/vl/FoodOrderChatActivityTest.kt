/*
 * Runs a two-sided order chat through one app host by switching the signed-in user. The customer
 * writes first, the seller reads and answers, and the customer reopens the chat. Each side opens
 * it through chat() with the same order and organization but a different mode, which decides the
 * titles shown. Checks go to the HTTP requests the stub received, the seller API's unread count
 * and the backend stub's stored order.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.FoodCustomerBackend
import com.selnenix.vl.stubs.backend.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodOrderChatActivityTest {
    private val host = AppHost()

    private fun chat(userId: Int, orderId: Int, mode: String) = host.start(Intent(host.app, FoodOrderChatActivity::class.java)
        .putExtra(FoodOrderChatActivity.EXTRA_USER_ID, userId).putExtra(FoodOrderChatActivity.EXTRA_ORDER_ID, orderId)
        .putExtra(FoodOrderChatActivity.EXTRA_ORGANIZATION_ID, 1).putExtra(FoodOrderChatActivity.EXTRA_MODE, mode))

    @Test
    fun customerAndSellerWriteToEachOtherAboutAnOrder() {
        val customerPhone = "79001230051"
        val customer = host.signIn(customerPhone).id!!.toInt()
        val order = FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(11, 1)), null, "pickup", "online", null, null, null)
        chat(customer, order.id, "customer")
        host.type("Сообщение...", "Можно без корицы?")
        host.tap("Отправить")
        host.settle(until = { "Можно без корицы?" in it })
        // The sent text is found among the requests the stub received, by the order's chat
        // messages path and the text field of the JSON body.
        assertTrue(StubBackend.received.any { it.path == "/api/mobile/food/orders/${order.id}/chat/messages" && JSONObject(it.body).getString("text") == "Можно без корицы?" })

        val seller = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        // The seller must see exactly one unread message before opening the chat.
        assertEquals(1, FoodSellerApi.fetchOrderById(order.id, 1, seller).chatUnreadCount)
        val sellerSide = chat(seller, order.id, "seller")
        assertTrue(sellerSide, listOf("Покупатель", "Клиент · Заказ", "Можно без корицы?").all { it in sellerSide })
        host.type("Сообщение...", "Да, конечно")
        host.tap("Отправить")
        host.settle(until = { "Да, конечно" in it })

        // The customer signs in again before reopening, since the seller was the last to sign in.
        host.signIn(customerPhone)
        val answered = chat(customer, order.id, "customer")
        assertTrue(answered, listOf("Продавец", "Витрина · Заказ", "Да, конечно", "Можно без корицы?").all { it in answered })
        // Opening the chat reads it: the order no longer counts the answer as unread.
        val stored = FoodCustomerBackend.current.orders.single { it.getInt("id") == order.id }
        // The read mark may land after the screen shows, so the test waits until the customer-side
        // unread count reaches zero.
        host.settle(until = { FoodCustomerBackend.current.withChat(stored, "customer").getInt("chat_unread_count") == 0 })
        assertEquals(0, FoodCustomerBackend.current.withChat(stored, "customer").getInt("chat_unread_count"))
    }
}
