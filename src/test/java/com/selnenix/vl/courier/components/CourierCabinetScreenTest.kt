/*
 * Checks the courier cabinet of an approved courier who is not yet on line. It must show the
 * offline state along with the errands and planned-request sections. Tapping the first switch must
 * then put the courier on line, both on screen and in the backend profile. The model is reloaded
 * before composing, and fine location is granted first.
 */
package com.selnenix.vl.courier.components

import android.Manifest
import com.selnenix.vl.courier.CourierCabinetViewModel
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.courier.tapToggle
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.CourierBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class CourierCabinetScreenTest {
    private val host = AppHost()

    @Test
    fun courierGoesOnLineFromTheCabinet() {
        val id = host.approvedCourier("79995550501")
        // Grants fine location up front, so going on line runs with location access already
        // allowed.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val vm = CourierCabinetViewModel(host.app, id)
        // The cabinet route reloads its model on resume.
        vm.reload()
        // Every navigation callback is a no-op; the test only looks at the cabinet's own state and
        // its calls to the backend.
        host.showRoute { CourierCabinetScreen(vm, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        val offline = host.settle(until = { "Вы офлайн — офферы не приходят" in it })
        // An approved courier of a city with errands may take them too; the city's hybrid mode shows the planned requests.
        assertTrue(offline, "Вы офлайн — офферы не приходят" in offline && "Линия выключена" in offline && "Поручения" in offline && "Плановые" in offline)
        // Index 0 is the first switch in semantics order, which is the line switch that carries no
        // text.
        host.tapToggle(0)
        val online = host.settle(until = { "Офферы и назначения диспетчера" in it })
        assertTrue(online, "Офферы и назначения диспетчера" in online)
        // The backend profile's is_online flag shows that the switch actually reached the server,
        // not only the screen.
        assertTrue(CourierBackend.current!!.profiles.getValue(id).getBoolean("is_online"))
    }
}
