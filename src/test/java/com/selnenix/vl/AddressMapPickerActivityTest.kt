/*
 * Drives the address map picker from a fallback pin in Vladivostok, through a typed search, to a
 * confirmed address. Along the way it checks the suggest query sent to the backend, then the
 * address, latitude and parsed selection that the activity returns as its result.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import com.selnenix.vl.addresspicker.readAddressSelection
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class AddressMapPickerActivityTest {
    private val host = AppHost()

    @Test
    fun pinShowsTheNearestHouseThenASuggestionIsConfirmed() {
        val opened = host.start(
            Intent(host.app, AddressMapPickerActivity::class.java)
                .putExtra(AddressMapPickerActivity.EXTRA_FALLBACK_LAT, 43.1155)
                .putExtra(AddressMapPickerActivity.EXTRA_FALLBACK_LNG, 131.8855)
                .putExtra(AddressMapPickerActivity.EXTRA_SERVICE_CITY_ID, 1),
        )
        // Opening at the fallback coordinates already shows the house nearest the pin, with a list
        // of houses nearby.
        assertTrue(opened, "г Владивосток, ул Светланская, д 10" in opened && "Дома рядом:" in opened)

        // Typing into the field that holds the pin's address starts a suggest query; settle waits
        // until the matching suggestion is on screen.
        host.type("г Владивосток, ул Светланская, д 10", "Алеутская 11")
        host.settle({ "г Владивосток, ул Алеутская, д 11" in it })
        assertEquals("Алеутская 11", StubBackend.received.last { it.path == "/api/geo/address-suggest" }.json().getString("query"))
        // The picker is held before the taps so its result can still be read after the last tap
        // finishes it.
        val picker = host.activity!!
        host.tap("г Владивосток, ул Алеутская, д 11")
        host.tap("Уточнить адрес")
        host.tap("Использовать адрес")

        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals("г Владивосток, ул Алеутская, д 11", result.getStringExtra(AddressMapPickerActivity.EXTRA_SELECTED_ADDRESS))
        // Only the latitude is compared, within 1e-6; the longitude is not checked.
        assertEquals(43.11633, result.getDoubleExtra(AddressMapPickerActivity.EXTRA_SELECTED_LAT, 0.0), 1e-6)
        val selection = readAddressSelection(result.getStringExtra(AddressMapPickerActivity.EXTRA_SELECTED_SELECTION))!!
        // The selection string parses back into a structured address whose house and source come
        // from the chosen suggestion.
        assertEquals("11" to "dadata", selection.house to selection.source)
    }
}
