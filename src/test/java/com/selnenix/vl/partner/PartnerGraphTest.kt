package com.selnenix.vl.partner

import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.courier.fundedCustomer
import com.selnenix.vl.launch.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The partner cabinet (AppRoute.Partner) as MainActivity's nav host shows it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class PartnerGraphTest {
    private val host = AppHost()

    private fun open(userId: Int, until: String): String {
        host.compose { activity ->
            PartnerTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = PartnerRoute.Menu) { partnerGraph(nav, userId, activity::finish) }
            }
        }
        return host.settle({ until in it })
    }

    /** The city partner opens the deliveries history from the menu and finds a customer's order of today with its shares. */
    @Test
    fun partnerOpensDeliveries() {
        val request = CourierMobileApi.createRequest(fundedCustomer("79995553100"), 1, "ул Алеутская, 5", null, null, "Анна", "+79990000078", null, 1)
        open(1, "Доставки")
        host.tap("Доставки")
        val screen = host.settle({ "#${request.id}" in it })
        assertTrue(screen, "ул Алеутская, 5" in screen && "Курьеру: ${request.courierRewardTokens}" in screen)
    }
}
