/*
 * The customer's live map card: the courier's last position and the point it is heading to (pickup
 * or the customer's address), drawn by the shared route map page in a WebView. A page that fails to
 * load shows a retry button.
 */
package com.selnenix.vl.courier.request_detail

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.CourierRouteMapHtml
import com.selnenix.vl.courier.components.CourierSectionCard
import java.time.ZoneId

/**
 * The map is shown only while a courier is on the way to the pickup or to the customer; other
 * statuses, or no tracking data, give null.
 */
internal fun customerMapForStatus(status: String, map: CustomerTracking?): CustomerTracking? =
    map?.takeIf { status in setOf("accepted", "to_pickup", "arrived_pickup", "picked_up", "on_the_way") }

@Composable
internal fun CustomerDeliveryMap(map: CustomerTracking, zoneId: ZoneId) {
    var failed by remember(map) { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    val html = remember(map) {
        CourierRouteMapHtml.build(map.courier?.lat, map.courier?.lng, map.destination.lat, map.destination.lng, if (map.target == "destination") "Адрес доставки" else "Точка выдачи", null, true)
    }
    CourierSectionCard {
        Text(if (map.target == "destination") "Курьер едет к вам" else "Курьер едет за заказом", style = MaterialTheme.typography.titleMedium)
        map.updatedAt?.let { Text("Обновлено в ${CourierRequestDetailFormat.timeOnly(it, zoneId)}", style = MaterialTheme.typography.bodySmall) }
        if (failed) {
            Text("Карта не загрузилась", color = MaterialTheme.colorScheme.error)
            OutlinedButton(onClick = { failed = false; attempt++ }, content = ComposableSingletonsCustomerDeliveryMap.lambda638485142)
        } else {
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        webViewClient = object : WebViewClient() {
                            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                                if (request.isForMainFrame) failed = true
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(220.dp),
                update = { view ->
                    // The tag keeps one load per page and retry, so recompositions don't reload it.
                    val key = "$attempt|$html"
                    if (view.tag != key) {
                        view.tag = key
                        view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
                    }
                },
            )
        }
    }
}
