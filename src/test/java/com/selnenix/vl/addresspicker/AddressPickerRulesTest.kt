/*
 * Checks two address picker rules with no screen. The first is how a resolved address decides
 * whether the user must place the pin by hand, and which note is shown. The second is when a typed
 * address is accepted and how its house and building parts are joined. resolved() builds a
 * successful result for one fixed address and varies only precision, house verification, latitude
 * and the manual-pin flag.
 */
package com.selnenix.vl.addresspicker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddressPickerRulesTest {
    /**
     * The defaults describe a verified house with coordinates and no manual pin; each case changes
     * one or two of these.
     */
    private fun resolved(precision: String, houseVerified: Boolean? = true, lat: Double? = 43.1, manualPin: Boolean = false) =
        AddressResolveResultDto(true, true, "г Владивосток, ул Светланская, д 10", lat, 131.9, precision, manualPin, false, houseVerified)

    @Test
    fun onlyAVerifiedExactOrNearHousePointNeedsNoManualPin() {
        assertEquals(PickerPinState(false, false, null), pickerPinState(resolved("exact")))
        assertEquals(PickerPinState(false, true, PickerPinNote.NEAR_HOUSE), pickerPinState(resolved("near_house")))
        // With no latitude the pin must be placed by hand, and the note tells an unverified house
        // apart from a verified house that has no point.
        assertEquals(PickerPinState(true, false, PickerPinNote.UNVERIFIED_HOUSE), pickerPinState(resolved("exact", houseVerified = false, lat = null)))
        assertEquals(PickerPinState(true, false, PickerPinNote.MANUAL), pickerPinState(resolved("exact", lat = null)))
        assertEquals(PickerPinState(true, false, PickerPinNote.APPROXIMATE), pickerPinState(resolved("street")))
        // A manual pin counts as approximate even when the point is exact and verified.
        assertEquals(PickerPinState(true, false, PickerPinNote.APPROXIMATE), pickerPinState(resolved("exact", manualPin = true)))
    }

    @Test
    fun aManualAddressNeedsAHouseNumberOrItsAbsenceSaid() {
        assertNull(manualAddressSelection("г Владивосток, ул Светланская", 43.1, 131.9, "", "", "", noNumber = false))
        // An address equal to MAP_POINT_ADDRESS is refused even when a house number is given.
        assertNull(manualAddressSelection(MAP_POINT_ADDRESS, 43.1, 131.9, "5", "", "", noNumber = false))
        assertEquals("г Владивосток, ул Светланская, д 5, корп 2",
            manualAddressSelection("г Владивосток, ул Светланская", 43.1, 131.9, "5", "2", "", noNumber = false)!!.address)
        // A house number already in the address is not appended a second time.
        assertEquals("г Владивосток, ул Светланская, д 5",
            manualAddressSelection("г Владивосток, ул Светланская, д 5", 43.1, 131.9, "5", "", "", noNumber = false)!!.address)
        assertEquals(true, manualAddressSelection("с Лесное, ул Полевая", 43.1, 131.9, "", "", "", noNumber = true)!!.isRefined())
    }
}
