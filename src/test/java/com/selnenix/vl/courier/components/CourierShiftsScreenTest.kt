/*
 * Checks the shifts screen right after an approved courier goes on line. Going on line opens one
 * shift, so the screen should show a single shift with no deliveries, no offers and a total of
 * zero.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.courier.CourierShiftsViewModel
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.launch.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierShiftsScreenTest {
    private val host = AppHost()

    @Test
    fun courierSeesTheShiftOpenedByGoingOnLine() {
        val id = host.approvedCourier("79995550505")
        CourierMobileApi.setOnline(id, true)
        host.showRoute { CourierShiftsScreen(CourierShiftsViewModel(host.app, id), {}) }
        val screen = host.settle(until = { "Доставок: 0 · офферов: 0/0" in it })
        // "за 1 смен" shows that exactly one shift was opened by the setOnline call, and the zero
        // figures show that nothing was done in it.
        assertTrue(screen, "Доставок: 0 · офферов: 0/0" in screen && "К выплате" in screen && "Всего: 0 ◆ за 1 смен" in screen)
    }
}
