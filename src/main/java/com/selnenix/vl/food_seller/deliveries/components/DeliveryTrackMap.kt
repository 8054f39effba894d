/*
 * Shows a delivery track inside a WebView: DeliveryTrackMapHtml supplies the page, and track JSON
 * is handed to it through window.renderDeliveryTrack. One remembered MapWebHolder is shared by
 * this composable, pushPayload and DeliveryTrackWebViewClient. Each update stores the newest
 * payload and tries to push it. A push made before the page has finished loading does nothing, and
 * onPageFinished marks the holder ready and replays the stored payload. With the overlay on, a
 * clickable box covers the map and the WebView is made non-clickable.
 */
package com.selnenix.vl.food_seller.deliveries.components

import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.DeliveryTrackMapHtml

@Composable
internal fun DeliveryTrackMap(
    payloadJson: String,
    showOverlay: Boolean,
    modifier: Modifier = Modifier,
    onOverlayClick: (() -> Unit)? = null,
) {
    // The HTML depends only on showOverlay, so it is rebuilt only when that flag changes; the
    // view's tag keeps the loaded string so update can detect the change.
    val html = remember(showOverlay) { DeliveryTrackMapHtml.build(showOverlay) }
    val holder = remember { MapWebHolder() }
    
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = false
                    settings.loadsImagesAutomatically = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.allowFileAccess = true
                    settings.setSupportZoom(false)
                    settings.builtInZoomControls = false
                    settings.displayZoomControls = false
                    setBackgroundColor(Color.parseColor("#EAF1F8"))
                    isClickable = !showOverlay
                    tag = html
                    webViewClient = DeliveryTrackWebViewClient(context, holder)
                    holder.webView = this
                    loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                if (view.tag != html) {
                    view.tag = html
                    view.isClickable = !showOverlay
                    // A new page is loading, so pushes must wait for onPageFinished; resetting
                    // pushed makes the current payload count as unsent for the fresh page.
                    holder.ready = false
                    holder.pushed = ""
                    view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
                }
                holder.lastPayload = payloadJson
                pushPayload(holder, payloadJson)
            },
        )
        if (showOverlay && onOverlayClick != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onOverlayClick),
            )
        }
    }
}

// Sends the payload to the loaded page, skipping a payload that was already sent.
internal fun pushPayload(holder: MapWebHolder, payload: String) {
    val view = holder.webView ?: return
    // Before the page is ready this returns without sending, but lastPayload is already stored, so
    // the page still receives it once it loads.
    if (!holder.ready || holder.pushed == payload) return
    holder.pushed = payload
    view.evaluateJavascript("window.renderDeliveryTrack($payload);", null)
}
