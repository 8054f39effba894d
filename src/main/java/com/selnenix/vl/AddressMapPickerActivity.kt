/*
 * Builds the address-picker view model from the launch intent's extras, shows the Compose map
 * screen, and returns the confirmed point as the activity result. Callers fill the INITIAL,
 * FALLBACK and zone extras, possibly through putConfirmedPickerPoint. They then read the SELECTED
 * extras from the result intent. ViewModelProvider reuses an existing view model for this
 * activity's store, so the factory arguments only take effect when the view model is first
 * created.
 */
package com.selnenix.vl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.addresspicker.AddressMapPickerViewModel
import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.components.AddressMapPickerScreen
import com.selnenix.vl.addresspicker.readAddressSelection
import com.selnenix.vl.addresspicker.toJson

class AddressMapPickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Missing extras get uniform "absent" markers: doubles become NaN, and addresses become
        // trimmed empty strings. The zone GeoJSON and hint become null when blank. The service
        // city id becomes null unless positive; for example, a missing extra reads as 0, fails
        // takeIf and yields null.
        val pickerViewModel = ViewModelProvider(
            this,
            AddressMapPickerViewModel.Factory(
                application = application,
                initialAddress = intent.getStringExtra(EXTRA_INITIAL_ADDRESS).orEmpty().trim(),
                fallbackAddress = intent.getStringExtra(EXTRA_FALLBACK_ADDRESS).orEmpty().trim(),
                fallbackLat = intent.getDoubleExtra(EXTRA_FALLBACK_LAT, java.lang.Double.NaN),
                fallbackLng = intent.getDoubleExtra(EXTRA_FALLBACK_LNG, java.lang.Double.NaN),
                zoneGeoJson = intent.getStringExtra(EXTRA_ZONE_GEOJSON)?.trim()?.takeIf { it.isNotBlank() },
                zoneHint = intent.getStringExtra(EXTRA_ZONE_HINT)?.trim()?.takeIf { it.isNotBlank() },
                serviceCityId = intent.getIntExtra(EXTRA_SERVICE_CITY_ID, 0).takeIf { it > 0 },
                initialLat = intent.getDoubleExtra(EXTRA_INITIAL_LAT, java.lang.Double.NaN),
                initialLng = intent.getDoubleExtra(EXTRA_INITIAL_LNG, java.lang.Double.NaN),
                initialSelection = readAddressSelection(intent.getStringExtra(EXTRA_INITIAL_SELECTION))
            )
        )[AddressMapPickerViewModel::class.java]
        setContent {
            AddressMapPickerScreen(
                viewModel = pickerViewModel,
                onClose = { finish() },
                onConfirm = { address, lat, lng ->
                    if (!isFinishing) {
                        // The selection extra is a JSON string, or null when confirmedSelection
                        // returns null; readers must handle both.
                        setResult(
                            Activity.RESULT_OK,
                            Intent()
                                .putExtra(EXTRA_SELECTED_ADDRESS, address)
                                .putExtra(EXTRA_SELECTED_LAT, lat)
                                .putExtra(EXTRA_SELECTED_LNG, lng)
                                .putExtra(
                                    EXTRA_SELECTED_SELECTION,
                                    pickerViewModel.confirmedSelection()?.toJson()?.toString()
                                )
                        )
                        finish()
                    }
                }
            )
        }
    }


    /**
     * The same key namespace serves the launch intent (INITIAL, FALLBACK, ZONE, SERVICE_CITY_ID)
     * and the result intent (SELECTED).
     */
    companion object {
        const val EXTRA_INITIAL_ADDRESS = "address_map_picker_initial_address"
        const val EXTRA_INITIAL_LAT = "address_map_picker_initial_lat"
        const val EXTRA_INITIAL_LNG = "address_map_picker_initial_lng"
        const val EXTRA_FALLBACK_ADDRESS = "address_map_picker_fallback_address"
        const val EXTRA_FALLBACK_LAT = "address_map_picker_fallback_lat"
        const val EXTRA_FALLBACK_LNG = "address_map_picker_fallback_lng"
        const val EXTRA_ZONE_GEOJSON = "address_map_picker_zone_geojson"
        const val EXTRA_ZONE_HINT = "address_map_picker_zone_hint"
        const val EXTRA_SERVICE_CITY_ID = "address_map_picker_service_city_id"
        const val EXTRA_INITIAL_SELECTION = "address_map_picker_initial_selection"
        const val EXTRA_SELECTED_ADDRESS = "address_map_picker_selected_address"
        const val EXTRA_SELECTED_LAT = "address_map_picker_selected_lat"
        const val EXTRA_SELECTED_LNG = "address_map_picker_selected_lng"
        const val EXTRA_SELECTED_SELECTION = "address_map_picker_selected_selection"
    }
}

/**
 * Prefills a picker launch intent from a previously confirmed point and returns the same intent
 * for chaining. A null point leaves the intent untouched, so the activity falls back to NaN
 * coordinates and an empty address.
 */
fun Intent.putConfirmedPickerPoint(point: ConfirmedPickerPoint?): Intent {
    point ?: return this
    putExtra(AddressMapPickerActivity.EXTRA_INITIAL_ADDRESS, point.address)
    putExtra(AddressMapPickerActivity.EXTRA_INITIAL_LAT, point.lat)
    putExtra(AddressMapPickerActivity.EXTRA_INITIAL_LNG, point.lng)
    // Written in the format that onCreate parses back with readAddressSelection.
    putExtra(AddressMapPickerActivity.EXTRA_INITIAL_SELECTION, point.toJson().toString())
    return this
}
