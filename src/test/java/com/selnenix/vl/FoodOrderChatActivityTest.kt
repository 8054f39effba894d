package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodOrderChatActivityTest {
    private val host = AppHost()

    @Test
    fun sellerWritesToTheCustomerOfAnOrder() {
        val customer = host.signIn("79001230051").id!!.toInt()
        val order = FoodMobileApi.createOrder(customer, 1, listOf(FoodOrderLineInput(11, 1)), null, "pickup", "online", null, null, null)
        val seller = host.signIn("79001230050").id!!.toInt()
        host.start(Intent(host.app, FoodOrderChatActivity::class.java).putExtra(FoodOrderChatActivity.EXTRA_USER_ID, seller)
            .putExtra(FoodOrderChatActivity.EXTRA_ORDER_ID, order.id).putExtra(FoodOrderChatActivity.EXTRA_ORGANIZATION_ID, 1)
            .putExtra(FoodOrderChatActivity.EXTRA_MODE, "seller"))
        host.type("Сообщение...", "Заказ будет через 10 минут")
        val screen = host.tap("Отправить")
        assertTrue(StubBackend.received.any { it.path.endsWith("/orders/${order.id}/chat/messages") && JSONObject(it.body).getString("text") == "Заказ будет через 10 минут" })
        assertTrue(screen, "Заказ будет через 10 минут" in host.settle(until = { "Заказ будет через 10 минут" in it }))
    }
}
