/*
 * Opens the seller's news list, taps an unread item, and checks three things: the detail screen,
 * the read request sent to the backend, and the lower unread count after going back.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.launch.signIn
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoodSellerNewsActivityTest {
    private val host = AppHost()

    @Test
    fun sellerReadsNewsAndItIsMarkedRead() {
        val userId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        val list = host.start(Intent(host.app, FoodSellerNewsActivity::class.java)
            .putExtra("food_user_id", userId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        // The list starts with two unread items, and unread items carry a new mark.
        assertTrue(list, listOf("Непрочитанных: 2", "Новые часы приёма заказов", "Комиссия за декабрь", "Новое").all { it in list })

        val detail = host.tap("Новые часы приёма заказов")
        assertTrue(host.activity is FoodSellerNewsDetailActivity)
        assertTrue(detail, "Проверьте расписание в настройках витрины" in detail)
        // Opening item 1 posts its read mark to the news read endpoint.
        assertTrue(StubBackend.received.any { it.method == "POST" && it.path == "/api/mobile/food/seller/news/1/read" })
        // Returning to the list shows one unread item fewer.
        assertTrue(host.back().let { it.contains("Непрочитанных: 1") })
    }
}
