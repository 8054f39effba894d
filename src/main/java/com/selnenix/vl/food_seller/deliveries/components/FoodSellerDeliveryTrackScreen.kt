/*
 * Shows one delivery's live position on a full-screen map with a title and status bar laid over
 * it, all redrawn from the view model's UI state. The map gets the payload JSON from that state.
 * The bar shows the caller-supplied code, id and organization name alongside the status text from
 * the same state.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveryTrackViewModel
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors

/**
 * Live track of one delivery: the map fills the screen, the status line sits on a dark bar on top.
 * The delivery is titled by its public code, as on the list and the detail; by its id without one.
 */
@Composable
fun FoodSellerDeliveryTrackScreen(
    vm: FoodSellerDeliveryTrackViewModel,
    deliveryId: Int,
    deliveryPublicCode: String,
    organizationName: String,
    onBack: () -> Unit,
) {
    // Each new value of vm.ui recomposes both the map and the status line, so both always show the
    // same state.
    val ui by vm.ui.collectAsState()
    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box so the Column below sits on top of it; showOverlay is off
        // because the status line is drawn by this screen instead.
        DeliveryTrackMap(payloadJson = ui.payloadJson, showOverlay = false, modifier = Modifier.fillMaxSize())
        // statusBarsPadding keeps the back button and title below the system status bar while the
        // scrim still runs up behind it.
        Column(Modifier.fillMaxWidth().background(StorefrontColors.scrim).statusBarsPadding().padding(8.dp)) {
            Box(contentAlignment = Alignment.CenterStart) {
                IconButton(onClick = onBack) { BackButtonIcon() }
                // For example, a blank public code with id 42 gives "#42" in the title, while a
                // code like "D-7" is shown as is.
                Text(
                    "Доставка ${deliveryPublicCode.ifBlank { "#$deliveryId" }} · $organizationName",
                    Modifier.padding(start = 48.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The status line is plain text from the UI state and is indented to start near the
            // back button's edge.
            Text(ui.statusText, Modifier.padding(start = 8.dp, bottom = 4.dp), color = Color.White, fontSize = 13.sp)
        }
    }
}
