/*
 * Checks adding a work zone from the zones screen, which shares the cabinet model. The approved
 * courier starts with zone 1 only, as approvedCourier sets it. Turning on the second zone's switch
 * must raise the active count to 2 and store both zone ids in the backend profile.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierCabinetViewModel
import com.selnenix.vl.courier.approvedCourier
import com.selnenix.vl.courier.showRoute
import com.selnenix.vl.courier.tapToggle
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
class CourierWorkZonesScreenTest {
    private val host = AppHost()

    @Test
    fun courierAddsAWorkZone() {
        val id = host.approvedCourier("79995550503")
        val vm = CourierCabinetViewModel(host.app, id)
        vm.reload()
        host.showRoute { CourierWorkZonesScreen(vm, {}) }
        // Waits for the second zone's name as well, so its switch exists before the index is used.
        val before = host.settle(until = { "Активных зон: 1" in it && "Эгершельд" in it })
        assertTrue(before, "Активных зон: 1" in before && "Центр" in before)
        // The zones have no contours, so each has a switch under the map; the second is «Эгершельд».
        host.tapToggle(1)
        val after = host.settle(until = { "Активных зон: 2" in it })
        assertTrue(after, "Активных зон: 2" in after)
        // Zone 1 comes from approvedCourier's profile update, and 2 is the zone just added, in
        // that order.
        assertEquals("[1,2]", CourierBackend.current!!.profiles.getValue(id).getJSONArray("zone_ids").toString())
    }
}
