/*
 * Fills in the courier settings screen's SBP payout fields and confirms they land in the courier's
 * profile in `CourierBackend`. The screen is built directly with a `CourierSettingsViewModel` for
 * a freshly approved courier. The test then waits on the stored profile rather than on the screen.
 */
package com.selnenix.vl.courier.settings.components

import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.courier.settings.CourierSettingsViewModel
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierSettingsScreenTest {
    private val host = AppHost()

    @Test
    fun courierSavesSbpPayoutDetails() {
        val id = host.approvedCourier("79995550502")
        // The empty lambda is the screen's second argument; this test never uses it.
        host.showRoute { CourierSettingsScreen(CourierSettingsViewModel(host.app, id), {}) }
        val screen = host.settle(until = { "Сохранить реквизиты" in it })
        assertTrue(screen, "Сохранить реквизиты" in screen)
        host.type("Телефон", "+79990001122")
        host.type("Банк", "Сбербанк")
        host.tap("Сохранить реквизиты")
        // `getValue` throws if the stub keeps no profile for this id. The wait ends only once the
        // bank name has reached the backend.
        host.settle(until = { CourierBackend.current!!.profiles.getValue(id).optString("sbp_bank_name") == "Сбербанк" })
        val profile = CourierBackend.current!!.profiles.getValue(id)
        assertEquals("Сбербанк", profile.optString("sbp_bank_name"))
        // `getString` throws if `sbp_phone` is missing, so this line also proves the phone was
        // stored.
        assertEquals("+79990001122", profile.getString("sbp_phone"))
    }
}
