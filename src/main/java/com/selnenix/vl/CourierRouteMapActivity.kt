/*
 * Screen that shows a live route to one delivery point. It reads the destination coordinates,
 * address and courier type from the launching intent. If either coordinate is missing or not
 * finite, it closes at once. Otherwise it renders a top bar titled with the address above a
 * full-size CourierLiveRouteMap.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.location.CourierLiveRouteMap
import com.selnenix.vl.ui.KupolTopBar

class CourierRouteMapActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing extra yields NaN, which the isFinite check below turns into an immediate
        // finish.
        val deliveryLat = intent.getDoubleExtra(EXTRA_DELIVERY_LAT, Double.NaN)
        val deliveryLng = intent.getDoubleExtra(EXTRA_DELIVERY_LNG, Double.NaN)
        val deliveryAddress = intent.getStringExtra(EXTRA_DELIVERY_ADDRESS).orEmpty()
        val courierType = intent.getStringExtra(EXTRA_COURIER_TYPE)
        // Return after finish() so setContent is never reached with an unusable destination.
        if (!deliveryLat.isFinite() || !deliveryLng.isFinite()) {
            finish()
            return
        }
        // A null or blank address, already turned into "" by orEmpty, falls back to the string
        // resource.
        val title = deliveryAddress.ifBlank { getString(R.string.courier_route_map_destination) }
        setContent {
            CourierCabinetTheme {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    KupolTopBar(title = title, onBack = { finish() })
                    CourierLiveRouteMap(deliveryLat, deliveryLng, deliveryAddress, courierType, nightTheme = false, modifier = Modifier.fillMaxSize().navigationBarsPadding())
                }
            }
        }
    }

    /**
     * Intent extra keys; callers must put the coordinates as doubles, since getDoubleExtra is used
     * to read them.
     */
    companion object {
        const val EXTRA_DELIVERY_LAT = "courier_route_map_delivery_lat"
        const val EXTRA_DELIVERY_LNG = "courier_route_map_delivery_lng"
        const val EXTRA_DELIVERY_ADDRESS = "courier_route_map_delivery_address"
        const val EXTRA_COURIER_TYPE = "courier_route_map_courier_type"
    }
}
