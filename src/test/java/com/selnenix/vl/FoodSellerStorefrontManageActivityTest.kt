/*
 * Tests for the storefront management screen, opened for organization 1 with its name as an extra.
 * The first test turns off order taking and saves. It then calls FoodMobileApi.createOrder
 * directly and expects the backend to refuse with a message containing "closed". The second test
 * shows that when the initial load fails with the network down, a later save sends no storefront
 * PUT.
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
class FoodSellerStorefrontManageActivityTest {
    private val host = AppHost()

    @Test
    fun sellerStopsTakingOrdersAndCustomersCannotOrder() {
        val sellerId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        host.start(Intent(host.app, FoodSellerStorefrontManageActivity::class.java)
            .putExtra("food_user_id", sellerId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        // Tapping the switch flips the storefront from accepting orders to not accepting them.
        host.tap("Принимаем заказы сейчас")
        host.tap("Сохранить")
        host.settle({ host.activity !is FoodSellerStorefrontManageActivity })

        // An order for one unit of item 11 from storefront 1 is placed through the API as pickup
        // with online payment; runCatching keeps the expected failure as a value.
        val refused = runCatching { FoodMobileApi.createOrder(sellerId, 1, listOf(FoodOrderLineInput(11, 1)), null, "pickup", "online", null, null, null) }
        assertTrue("${refused.exceptionOrNull()}", refused.exceptionOrNull()?.message.orEmpty().contains("closed"))
    }

    @Test
    fun aSaveAfterAFailedLoadSendsNoDraft() {
        val sellerId = host.signIn(BAKERY_OWNER_PHONE).id!!.toInt()
        // The network is down only while the screen loads, so it has no loaded storefront to base
        // a save on.
        host.network(up = false)
        host.start(Intent(host.app, FoodSellerStorefrontManageActivity::class.java)
            .putExtra("food_user_id", sellerId).putExtra("food_organization_id", 1).putExtra("food_organization_name", "Колосок"))
        host.network(up = true)
        host.tap("Сохранить")
        // Even with the network back, the save must not send a PUT ending in "/storefront".
        assertTrue(StubBackend.received.none { it.method == "PUT" && it.path.endsWith("/storefront") })
    }
}
