/*
 * Shows a route map page in a WebView and pushes the courier's current location into it. The page
 * HTML is built from the target and theme. A JSON payload with the confirmed position, a
 * reliability flag and status text is rebuilt on each recomposition. That payload is handed to the
 * page's setCourierLocation function, once when loading finishes and again on every view update.
 */
package com.selnenix.vl.courier.location

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.CourierRouteMapHtml
import com.selnenix.vl.PartnerMapTileCache
import org.json.JSONObject

@Composable
fun CourierLiveRouteMap(
    targetLat: Double, targetLng: Double, address: String, title: String?, nightTheme: Boolean, modifier: Modifier = Modifier
) {
    val state = rememberCourierLocation(true)
    // Recomputed only when one of these five inputs changes.
    val html = remember(targetLat, targetLng, address, title, nightTheme) {
        CourierRouteMapHtml.build(null, null, targetLat, targetLng, address, title, nightTheme)
    }
    // Without a confirmed fix the lat, lng and at keys are left out, so the page gets only
    // reliable and status.
    val payload = JSONObject().apply {
        state.confirmed?.let { put("lat", it.lat); put("lng", it.lng); put("at", it.elapsedMs) }
        put("reliable", state.quality == LocationQuality.RELIABLE)
        put("status", CourierLocationText.describe(state))
    }.toString()
    // The page-finished callback is created once in factory, so it reads the newest payload
    // through this state rather than the one captured at creation.
    val currentPayload = rememberUpdatedState(payload)
    // A new page HTML gets a fresh WebView.
    key(html) {
        AndroidView(
            modifier = modifier,
            factory = { context: Context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = false
                    settings.allowFileAccess = true
                    // Each request goes to the tile cache first; when that returns null the
                    // WebView loads it normally.
                    webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                            PartnerMapTileCache.interceptOrNull(context, request)
                        // The script function may not exist before the page loads, so the current
                        // position is sent here, and the guard skips the call if it is still
                        // undefined.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            view?.evaluateJavascript(
                                "window.setCourierLocation && window.setCourierLocation(${currentPayload.value})",
                                null
                            )
                        }
                    }
                    // The asset base URL lets the page resolve relative paths to bundled assets,
                    // which relies on allowFileAccess above.
                    loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
                }
            },
            update = {
                it.evaluateJavascript("window.setCourierLocation && window.setCourierLocation($payload)", null)
            },
            onRelease = { it.stopLoading(); it.destroy() }
        )
    }
}
